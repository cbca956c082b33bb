/*
 * Room entity for one row of the logs table. The one-argument constructor stamps the current time
 * and INFO priority, and SQLite assigns id on insert.
 */
package org.weltalin.android_sdk.db

import android.util.Log
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logs")
data class LogMessage(
    val timestamp: Long,
    val priority: Int,
    val message: String
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    constructor(message: String): this(
        System.currentTimeMillis(),
        Log.INFO,
        message
    )
}
