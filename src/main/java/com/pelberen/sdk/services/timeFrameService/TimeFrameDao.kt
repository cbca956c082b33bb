/*
 * Room queries over the TimeFrame table. isActiveAt decides whether the current moment falls
 * inside any active frame of a given type. The other methods read rows or change every row at
 * once.
 */
package com.pelberen.sdk.services.timeFrameService

import androidx.room.Dao
import androidx.room.Query
import com.pelberen.sdk.models.FrameType
import com.pelberen.sdk.models.TimeFrame
import app.core.EntityDao

@Dao
interface TimeFrameDao: EntityDao<TimeFrame> {
    @Query("SELECT * FROM TimeFrame WHERE isActive = 1")
    fun getActive(): List<TimeFrame>

    @Query("SELECT * FROM TimeFrame")
    fun getAll(): List<TimeFrame>

    /**
     * Has no WHERE clause, so it sets the flag on every stored frame.
     */
    @Query("UPDATE TimeFrame SET isActive = :active")
    fun setActive(active: Boolean)

    @Query("DELETE FROM TimeFrame")
    fun clearAll()

    @Query("""
        SELECT EXISTS(
            SELECT 1 FROM TimeFrame
             WHERE isActive = 1
              AND frameType = :frameType
              AND instr(selectedDays, :currentDayOfWeek) > 0
              AND ((startHour < :currentHourOfDay
               OR (startHour = :currentHourOfDay
                AND startMinute <= :currentMinuteOfDay))
               AND (endHour > :currentHourOfDay
               OR (endHour = :currentHourOfDay
                AND endMinute > :currentMinuteOfDay)))
        )
    """)
    /**
     * Days match by a substring search in the stored text, so day 3 matches "[1, 3]". The start
     * time is inclusive and the end time is exclusive. For a frame from 9:00 to 17:30, 17:29
     * matches and 17:30 does not.
     */
    fun isActiveAt(currentDayOfWeek: Int, currentHourOfDay: Int, currentMinuteOfDay: Int, frameType: FrameType): Boolean
}
