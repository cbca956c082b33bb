/*
 * Lists the kinds of events a task can go through, from creation to dispatcher changes.
 */
package com.pelberen.sdk.models.entities

enum class TaskEventTypeEnum {
    created,
    details_updated,
    location_updated,
    status_updated,
    assignee_status_updated,
    assignees_updated,
    comment_added,
    assignee_responded,
    dispatchers_updated
}
