/*
 * Logout modes whose toString gives the lowercase name, e.g. password.
 */
package com.pelberen.sdk.models

import java.util.Locale

enum class LogoutType {
    Enabled,
    Disabled,
    Password;

    override fun toString(): String {
        return name.lowercase(Locale.ROOT)
    }
}
