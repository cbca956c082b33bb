/*
 * Lists four assignee response states as lowercase constants.
 */
package com.pelberen.sdk.models.entities

enum class AssigneeResponseStatus {
    pending,
    accepted,
    rejected,
    aborted;
}
