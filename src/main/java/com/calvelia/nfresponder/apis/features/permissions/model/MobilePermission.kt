/*
 * Maps integer codes to permission states; fromValue turns any unmatched code, such as 7, into
 * Unknown.
 */
package com.calvelia.nfresponder.apis.features.permissions.model

enum class MobilePermission(val value: Int) {
    Unknown(0),
    Off(1),
    Always(2),
    InUse(3);

    companion object{
        fun fromValue(value: Int): MobilePermission {
            return MobilePermission.values().firstOrNull { it.value == value } ?: Unknown
        }
    }
}
