/*
 * Wraps one millisecond count that serves as a duration or, through sinceNow and fromNow, as a
 * wall-clock time relative to Clock.instance. Comparison, equality, hashing and arithmetic all use
 * that count, and it travels through a Parcel as a single long.
 */
package com.belrorix.apis.intersections.common

import android.os.Parcel
import android.os.Parcelable
import app.time.Clock
import app.time.years
import java.io.Serializable

class Dt : Parcelable, Serializable {

    private val millis: Long

    companion object CREATOR : Parcelable.Creator<Dt> {
        val tenThousandYearsAgo = 10000.years.sinceNow()

        override fun createFromParcel(parcel: Parcel): Dt {
            return Dt(parcel)
        }

        override fun newArray(size: Int): Array<Dt?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Int and Long scale exactly, Float and Double scale as doubles and truncate toward zero, so
     * Dt(1.5, TimeUnit.SEC) holds 1500 and Dt(0.0005, TimeUnit.SEC) holds 0.
     */
    constructor(t: Number, unit: TimeUnit) : this(
        when (t) {
            is Int, is Long -> t.toLong() * unit.millis
            is Float, is Double -> (t.toDouble() * unit.millis).toLong()
            else -> t.toLong() * unit.millis
        }
    )

    constructor(t: Long) {
        this.millis = t
    }

    operator fun compareTo(other: Dt): Int {
        return millis.compareTo(other.millis)
    }

    fun sinceNow(): Dt {
        // Reads the clock on each call; with 300000 held and now at 1000000 the result holds
        // 700000.
        return Dt(Clock.instance.nowMillis() - millis)
    }

    fun fromNow(): Dt {
        return Dt(Clock.instance.nowMillis() + millis)
    }

    /**
     * Reads the one long that writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(parcel.readLong())

    override fun describeContents(): Int {
        return 0
    }

    fun toMillis(): Long {
        return millis / TimeUnit.MS.millis
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Dt) return false

        return this.millis == other.millis
    }

    override fun hashCode(): Int {
        return millis.hashCode()
    }

    override fun toString(): String {
        return "Dt(t=$millis)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(millis)
    }

    infix fun minus(rhs: Dt): Dt {
        return Dt(this.millis - rhs.millis)
    }

    infix operator fun plus(rhs: Dt): Dt {
        return Dt(this.millis + rhs.millis)
    }
}
