/*
 * Pre-arranged group whose init sets its type to task after the parent inits have run.
 */
package com.pelberen.sdk.models.contacts

class TaskGroup : PreArrangedGroup() {
    init {
        type = ContactType.task
    }
}
