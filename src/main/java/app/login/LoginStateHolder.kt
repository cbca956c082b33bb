/*
 * Process-wide singleton of mutable login state flows, each value wrapped through asEvent and
 * starting at null or false.
 */
package app.login

import app.ui2.Event
import app.ui2.asEvent
import kotlinx.coroutines.flow.MutableStateFlow

object LoginStateHolder {

    val mslConfigState = MutableStateFlow<Event<MSLConfig?>>(null.asEvent())
    val loggedInState = MutableStateFlow<Event<Boolean>>(false.asEvent())
    val initialDataState = MutableStateFlow<Event<InitialData?>>(null.asEvent())
}
