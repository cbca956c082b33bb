/*
 * Lets callers send back or navigate-to commands through a NavigationManager, and exposes that
 * manager's command flow for a collector to act on.
 */
package app.navigation

import kotlinx.coroutines.flow.Flow

class NavigationDispatcher(
    private val navigationManager: NavigationManager
) {

    val commands: Flow<NavigationCommand>

    init {
        commands = navigationManager.commands
    }

    suspend fun navigateUp() {
        navigationManager.send(NavigationCommand.Back)
    }

    suspend fun navigate(destination: NavDestination2) {
        navigationManager.send(NavigationCommand.Navigate(destination))
    }

}
