/*
 * Publishes commands on a MutableSharedFlow with no replay or buffer. send therefore suspends
 * until the current subscribers receive the command, and a command sent with no subscriber is
 * dropped.
 */
package app.navigation

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SharedNavigationManager() : NavigationManager {

    override val commands: SharedFlow<NavigationCommand>
        get() = _commands.asSharedFlow()

    private val _commands = MutableSharedFlow<NavigationCommand>()

    override suspend fun send(command: NavigationCommand) {
        _commands.emit(command)
    }

}
