/*
 * Closed set of two singleton actions, Sync and Close, so a when over them can be exhaustive.
 */
package app.developer

sealed interface DeveloperAction {
    data object Sync : DeveloperAction

    data object Close : DeveloperAction
}
