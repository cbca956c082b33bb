/*
 * Adds call-log operations to generic entity access: fetch with a limit, list, delete by contact
 * id, clear, and set a duration.
 */
package app.data.calllog

import com.pelberen.sdk.models.CallLog
import app.core.EntityDao

public interface CallLogRepository : EntityDao<CallLog> {
    public fun fetchCallLogs(limit: Int)

    public fun getCallLogs(): List<CallLog>

    public fun deleteCallLog(contactId: String)

    public fun clearCallLogs()

    public fun updateCallLogDuration(callLogId: String, duration: Long)
}
