/*
 * Roles whose string form is the lowercased constant name, e.g. mobileunit.
 */
package com.pelberen.sdk.models

enum class SystemRole {
    MobileUnit, PanicButton;

    override fun toString(): String {
        return  name.lowercase()
    }
}
