/*
 * Declares the asset look-up events: refresh, cancel, done, retry and idle, each without data.
 */
package app.assetlookup

sealed interface AssetLookUpEvent {
    object Refresh : AssetLookUpEvent
    object Cancel : AssetLookUpEvent
    object Done : AssetLookUpEvent

    object Retry : AssetLookUpEvent
    object Idle : AssetLookUpEvent
}
