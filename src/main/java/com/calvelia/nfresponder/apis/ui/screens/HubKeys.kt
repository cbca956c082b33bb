/*
 * Maps integer codes to hub entries: features use 1 to 11, and special entries use -1 to -5.
 * fromValue returns NONE for any code not listed.
 */
package com.calvelia.nfresponder.apis.ui.screens

enum class HubKeys(val code: Int) {
    NONE(-1),
    PANIC(1),
    REPORT(2),
    SCAN(3),
    MESSAGE(4),
    INCIDENTS(5),
    SITUATION(6),
    POLICY(7),
    CHANNELS(8),
    ASSETS(9),
    ESCORT(10),
    MAP(11),
    CMS(-2),
    ONLINE_STATE(-3),
    PROFILE(-4),
    RESPONDER(-5);

    companion object {
        fun fromValue(value: Int): HubKeys {
            return values().firstOrNull { it.code == value } ?: NONE
        }
    }
}
