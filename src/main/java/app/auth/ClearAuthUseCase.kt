/*
 * Holds an authentication repository; no operations are defined here.
 */
package app.auth

import app.auth.repository.AuthenticationRepository

internal class ClearAuthUseCase(private val authenticationRepository: AuthenticationRepository)
