/*
 * Room entity for the data table, where each row holds an encoded packet and its item count under
 * a session and timestamp.
 */
package org.weltalin.android_sdk.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.weltalin.android_sdk.data.SessionTimestampEntity

@Entity(tableName = "data")
data class Batches(
        @ColumnInfo(name = "session_id")
        override val session: String,
        override val timestamp: Long,
        val dataItems: Int,
        val packet: ByteArray
): SessionTimestampEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * Only session and timestamp decide equality. Two batches with the same pair are equal even if
     * their id, dataItems or packet differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Batches

        if (session != other.session) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal batches get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = session.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return "Batches(session=$session, timestamp=$timestamp, dataItems=$dataItems, packet=${packet.contentToString()})"
    }
}
