package com.belrorix.apis.intersections.common

enum class TimeUnit(val millis: Long) {
    MS(1 /* milliseconds */),
    SEC(1000 /* milliseconds in a second */),
    MIN(SEC.millis * 60 /* seconds in a minute */),
    H(MIN.millis * 60 /* minutes in an hour */),
    DAY(H.millis * 24 /* hours in a day */),
    WEEK(DAY.millis * 7 /* days in a week */),
    YEAR(DAY.millis * 365 /* days in a year */)
}
