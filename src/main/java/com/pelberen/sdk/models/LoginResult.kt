package com.pelberen.sdk.models

/**
 * Outcome of a login or token refresh attempt: the state it ended in and why.
 */
class LoginResult(
    val loginState: LoginState,
    val loginReason: LoginReason
)
