/*
 * Converts an asset-logs response into ActivityLog entries from the first asset's actions, keeping
 * only action types 8 and 7.
 */
package app.search

import app.asset.api.AssetLogsResponse
import java.time.Instant

/**
 * Throws if assets is empty; returns an empty list when the first asset has no actions. Order of
 * actions is kept.
 */
fun AssetLogsResponse.toLogEntries(): List<ActivityLog> =
    assets.first().assetLogActions?.filter { it.actionTypeId == 8 || it.actionTypeId == 7 }?.map { asset ->
        when (asset.actionTypeId) {
            // Missing comments fall back to actionTypeName; actionTime must parse as an ISO
            // instant or this throws.
            8 -> { // LogEntries
                ActivityLog.Log(
                    logName = asset.comments ?: asset.actionTypeName,
                    actionIconUrl = asset.actionUrl ?: "",
                    logTime = Instant.parse(asset.actionTime),
                    location = asset.street
                )
            }

            // Missing fields become 0 or empty strings rather than nulls.
            7 -> { // Incidents
                ActivityLog.Incident(
                    incidentId = asset.incidentId ?: 0,
                    incidentKindDesc = asset.incidentKindDesc ?: "",
                    incidentKindIconUrl = asset.incidentKindIconUrl ?: "",
                    actionDescription = asset.actionDescription ?: "",
                    actionIconUrl = asset.actionUrl ?: "",
                    logTime = Instant.parse(asset.actionTime),
                    location = asset.street
                )
            }

            else -> throw IllegalArgumentException("Unknown action type id: ${asset.actionTypeId}")
        }
    } ?: emptyList()

/**
 * The mapping above, for callers that name it through ActivityLogMapper.
 */
object ActivityLogMapper {
    fun toLogEntries(response: AssetLogsResponse): List<ActivityLog> = response.toLogEntries()
}
