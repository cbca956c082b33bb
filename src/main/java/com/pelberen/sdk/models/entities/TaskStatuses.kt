/*
 * Lists the three states a task can be in, named in lowercase.
 */
package com.pelberen.sdk.models.entities

enum class TaskStatuses {
    open,
    in_progress,
    resolved
}
