/*
 * Holds one schedule window: its type, an active flag, an optional day range or day list, and hour
 * and minute bounds.
 */
package com.pelberen.sdk.models

data class TimeFrame(
    var id: Int = 0,
    var type: FrameType,
    var isActive: Boolean = true,
    var fromDay: Int? = null,
    var toDay: Int? = null,
    var selectedDays: MutableList<Int>? = null,
    var selectedDaysId: Int? = null,
    var fromHour: Int,
    var toHour: Int,
    var fromMinute: Int,
    var toMinute: Int
)
