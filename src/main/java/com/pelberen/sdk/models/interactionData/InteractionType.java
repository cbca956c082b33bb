/*
 * Names each interaction type and the class its payload is read into; get() returns that class as
 * a java.lang.reflect.Type. Several types share a payload class: alarm, task_assignment,
 * task_location_updated and task_responders_updated all use DialogData.
 */
package com.pelberen.sdk.models.interactionData;

import com.pelberen.sdk.models.XmppMessage;
import com.pelberen.sdk.models.chat.ChatMessage;

import java.lang.reflect.Type;

public enum InteractionType {
    message(ChatMessage.class),
    action(ActionData.class),
    alarm(DialogData.class),
    open_contact(OpenContactData.class),
    splash(XmppMessage.class),
    task_assignee_status_updated(TaskAssigneeStatusUpdate.class),
    task_assignment_retraction(TaskAssignmentRetraction.class),
    show_custom_picker(FormData.class),
    task_type_updated(TaskUpdateData.class),
    task_priority_updated(TaskUpdateData.class),
    task_assignment(DialogData.class),
    task_location_updated(DialogData.class),
    task_responders_updated(DialogData.class),
    task_merged(TaskMergedData.class),
    mute_contact(OpenContactData.class),
    unmute_contact(OpenContactData.class)
    ;
    private final Type value;
    public Type get() { return this.value; }

    InteractionType(Type value) {
        this.value = value;
    }

    /**
     * Returns the constant name exactly, so task_merged gives "task_merged", the same as Enum's
     * default toString.
     */
    public String toString() { return this.name(); }
}
