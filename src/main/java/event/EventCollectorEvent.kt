package event

import com.pelberen.sdk.models.eventCollecting.EventCollectorData

/**
 * DATA MODEL Event Collector Events
 *
 */
data class EventCollectorEvent @JvmOverloads constructor(
    val eventCollectorData: EventCollectorData,
    val immediateSend: Boolean = false
)
