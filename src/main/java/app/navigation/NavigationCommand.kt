package app.navigation

/**
 * A navigation request sent through the [NavigationManager] to the screen's nav host.
 */
sealed interface NavigationCommand {
    /** Go back one step. */
    data object Back : NavigationCommand

    data class Navigate(val destination: NavDestination2) : NavigationCommand
}
