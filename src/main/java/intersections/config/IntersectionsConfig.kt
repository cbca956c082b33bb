package intersections.config

import com.belrorix.apis.intersections.common.Dt

data class IntersectionsConfig(
    val overlapTime: Dt,
    val distanceMeters: Int,
    val retentionPeriod: Dt,
    val locationRepositoryUrl: String?
) {
    /**
     * True only when toMillis() is positive; zero or negative counts as no retention.
     */
    fun hasRetentionPeriod() = retentionPeriod.toMillis() > 0L
}
