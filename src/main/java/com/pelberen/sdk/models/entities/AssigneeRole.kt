/*
 * Lists two assignee roles, dispatcher and mobile_unit, as lowercase constants.
 */
package com.pelberen.sdk.models.entities

enum class AssigneeRole {
    dispatcher,
    mobile_unit;
}
