/*
 * Kinds of sequence; every Sequence instance carries one.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

enum class SequenceType { BOOT, SETUP, LOGOUT, DUMMY, ACTION, REFRESH_CONFIG, WAKEY_WAKEY, ALARM_CLOCK_KEEP_ALIVE }
