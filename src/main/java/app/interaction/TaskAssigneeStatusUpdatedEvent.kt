/*
 * Event wrapping one TaskAssigneeStatusUpdate from the SDK's interaction data.
 */
package app.interaction

import com.pelberen.sdk.models.interactionData.TaskAssigneeStatusUpdate

data class TaskAssigneeStatusUpdatedEvent(val taskAssigneeStatusUpdate: TaskAssigneeStatusUpdate)
