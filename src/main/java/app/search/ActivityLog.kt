/*
 * Models the two kinds of activity-history entries, plain logs and incidents, as a closed
 * hierarchy for exhaustive when.
 */
package app.search

import java.time.Instant

sealed class ActivityLog {
    data class Log(
        val logName: String,
        val actionIconUrl: String,
        val logTime: Instant,
        val location: String,
    ) : ActivityLog()

    /**
     * Unlike Log, carries an incident id and kind.
     */
    data class Incident(
        val incidentId: Long,
        val incidentKindDesc: String,
        val incidentKindIconUrl: String,
        val actionDescription: String,
        val actionIconUrl: String,
        val location: String,
        val logTime: Instant,
    ) : ActivityLog()
}
