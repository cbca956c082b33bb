/*
 * Measures elapsed wall time in whole milliseconds from System.nanoTime, against a fixed start
 * mark and a movable lap mark that are both set at construction.
 */
package com.calvelia.nfresponder.apis.utils.threading

open class Stopwatch {

    private val refTime: Long;
    private var lapTime: Long;

    init {
        val time = wallCount();
        refTime = time;
        lapTime = time;
    }

    private fun wallCount(): Long { return System.nanoTime(); }

    /**
     * Integer division truncates, so 1,999,999 ns gives 1 ms.
     */
    private fun toMillis(time: Long): Long { return time / 1000000; }

    fun elapsed(): Long {
        val wallCount = wallCount();
        return toMillis(wallCount - refTime);
    }

    /**
     * Returns the time since the last lap and moves the mark; lapTime reads it without moving it.
     */
    fun lap(): Long {
        val wallCount = wallCount();
        val lapTime = wallCount - this.lapTime;
        this.lapTime = wallCount;
        return toMillis(lapTime);
    }

    fun lapTime(): Long {
        val wallCount = wallCount();
        return toMillis(wallCount - lapTime);
    }
}
