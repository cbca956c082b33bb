/*
 * Event describing a task merge, where each field may be null.
 */
package events

data class TaskMergedEvent(
    val originalTaskTitle: String?,
    val mergedTaskTitle: String?,
    val mergedTaskId: String?
)
