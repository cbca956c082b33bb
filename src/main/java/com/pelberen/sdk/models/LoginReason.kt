/*
 * Login reason type plus an optional message; Java callers may omit it.
 */
package com.pelberen.sdk.models

class LoginReason  @JvmOverloads constructor(
    val reasonType: LoginReasonType,
    val message: String? = null
)
