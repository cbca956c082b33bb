/*
 * fromValue maps an ordinal to an entry; unknown values, e.g. 5, give Busy.
 */
package com.pelberen.sdk.models

enum class FrameType {
    Busy,
    Earpiece;
    companion object {

        fun fromValue(value: Int) =
            values().firstOrNull { it.ordinal == value } ?: Busy
    }

}
