package com.pelberen.sdk.models.interactionData

enum class TaskAssignmentRetractionReason(val value: String) {

    /**
     * Task has been marked resolved.
     */
    TaskResolved("task_resolved"),

    /**
     * User has been unassigned from the task.
     */
    Unassigned("unassigned"),

    /**
     * Task has been removed.
     */
    Removed("removed"),

    /**
     * Assignee has approved.
     */
    TeammateApproved("teammate_approved"),

    /**
     * Assignee has declined.
     */
    TeammateDeclined("teammate_declined"),

    /**
     * Assignee has aborted the task.
     */
    TeammateAborted("teammate_aborted"),

    /**
     * Dispatcher has approved.
     */
    DispatcherApproved("dispatcher_approved"),

    /**
     * Task has been merged into another.
     */
    Merged("merged");

    /**
     * Returns the wire string instead of the constant name, so interpolation yields the serialized
     * form. For example, Merged gives "merged".
     */
    override fun toString(): String {
        return value
    }
}
