/*
 * Defines a shared stream of navigation commands and a suspending way to publish them.
 */
package app.navigation

import kotlinx.coroutines.flow.SharedFlow

interface NavigationManager {

    val commands: SharedFlow<NavigationCommand>

    suspend fun send(command: NavigationCommand)
}
