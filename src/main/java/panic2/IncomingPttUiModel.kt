/*
 * Immutable state for the UI: the active contact, the transmission direction and type, and whether
 * the PTT button should be disabled.
 */
package panic2

import com.pelberen.sdk.models.TransmissionType

data class IncomingPttUiModel(
    val activeContactDisplayName: String,
    val activeContactResolvedDisplayName: String,
    val activeContactId: String?,
    val contactId: String?,
    val isIncoming: Boolean,
    val transmissionType: TransmissionType,
    val shouldDisablePttButton: Boolean,
)
