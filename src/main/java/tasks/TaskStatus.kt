/*
 * Status of one task: its ID, an optional status ID and a progress flag.
 */
package tasks

class TaskStatus(
    val taskId: String,
    val myStatusId: String?,
    val isInProgress: Boolean
)
