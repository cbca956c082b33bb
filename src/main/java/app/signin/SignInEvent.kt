/*
 * Declares a sealed set of sign-in events, with SendLog carrying no data.
 */
package app.signin

sealed interface SignInEvent {
    @Suppress("DataClassDefaultToString")
    data object SendLog : SignInEvent
}
