/*
 * Closed set of relative-time buckets, each pairing a string resource with an optional count.
 */
package com.calvelia.nfresponder.apis.features.notification.model

import com.calvelia.nfresponder.apis.R

/**
 * value is null for the singular objects; plural classes override it so equality and copy include
 * the count.
 */
sealed class TimeResult(open val value: Long?, val resId: Int) {

    data object Now : TimeResult(null, R.string.time_now)

    /**
     * Each unit is a count-free singular object plus a plural class carrying a count; callers pick
     * which.
     */
    data object Min  : TimeResult(null, R.string.time_minute)
    data class Mins(override val value: Long) : TimeResult(value,  R.string.time_minutes )

    data object Hour : TimeResult(null, R.string.time_hour   )
    data class Hours(override val value: Long) : TimeResult(value, R.string.time_hours    )

    data object Day   : TimeResult(null, R.string.time_day  )
    data class Days(override val value: Long)  : TimeResult(value, R.string.time_days   )

    data object Week  : TimeResult(null, R.string.time_week )
    data class Weeks(override val value: Long) : TimeResult(value, R.string.time_weeks  )

    data object Month : TimeResult(null, R.string.time_month)
    data class Months(override val value: Long): TimeResult(value, R.string.time_months )

    data object Year   : TimeResult(null, R.string.time_year )
    data class Years(override val value: Long) : TimeResult(value, R.string.time_years  )
}
