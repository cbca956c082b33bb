/*
 * Maps the string codes "0" to "3" to cancel requirements. fromValue treats null as PASSWORD and
 * throws IllegalArgumentException for any other unlisted string, such as "4".
 */
package com.calvelia.nfresponder.apis.model.panic.ui

enum class CancelSosConfig(val value: String) {
    NONE("0"),
    PASSWORD("1"),
    REASON("2"),
    PASSWORD_AND_REASON("3");

    companion object {
        fun fromValue(value: String?): CancelSosConfig {
            return when (value) {
                "0" -> NONE
                "1" -> PASSWORD
                null -> PASSWORD
                "2" -> REASON
                "3" -> PASSWORD_AND_REASON
                else -> throw IllegalArgumentException("Invalid config value: $value")
            }
        }
    }
}
