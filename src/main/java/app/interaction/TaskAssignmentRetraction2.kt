/*
 * Plain holder for a retracted task assignment: id, optional title, reason.
 */
package app.interaction

import com.pelberen.sdk.models.interactionData.TaskAssignmentRetractionReason

class TaskAssignmentRetraction2(
    val taskId: String,
    val taskTitle: String?,
    val reason: TaskAssignmentRetractionReason
)
