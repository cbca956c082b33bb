/*
 * Mutable call-log entry model whose secondary constructor builds a field-by-field copy of another
 * entry.
 */
package com.pelberen.sdk.models

import com.pelberen.sdk.models.contacts.MucAffiliation
import java.util.Date

/**
 * The no-argument primary constructor gives an empty entry: id and duration 0, both flags false,
 * every other field null.
 */
open class CallLog() {
    var id: Int = 0
    var callLogId: String? = null
    var callLogState: CallLogState? = null
    var duration: Long = 0
    var address: String? = null
    var date: Date? = null
    var contactDisplayName: String? = null
    var lastActiveSpeakerId: String? = null
    var lastActiveSpeakerDisplayName: String? = null
    var lastActiveSpeakerRoleColor: String? = null
    var callLogAction: CallLogAction? = null
    /**
     * Uses the same CallLogAction type as callLogAction, but is stored and copied separately.
     */
    var typeOfChatMessage: CallLogAction? = null
    var chatMessage: String? =
        null
    var isHasAttachment: Boolean = false
    var isPinned: Boolean = false
    var activeTransmission: ActiveTransmission? = null
    var affiliation: MucAffiliation? = null

    /**
     * Copies all seventeen fields, but the copy is shallow: date, activeTransmission and
     * affiliation are the same objects as in the source. Mutating the shared Date changes both
     * entries, while reassigning a field on one entry leaves the other untouched.
     */
    constructor(callLog: CallLog) : this() {
        this.id = callLog.id
        this.callLogId = callLog.callLogId
        this.callLogState = callLog.callLogState
        this.duration = callLog.duration
        this.address = callLog.address
        this.date = callLog.date
        this.contactDisplayName = callLog.contactDisplayName
        this.lastActiveSpeakerId = callLog.lastActiveSpeakerId
        this.lastActiveSpeakerDisplayName = callLog.lastActiveSpeakerDisplayName
        this.lastActiveSpeakerRoleColor = callLog.lastActiveSpeakerRoleColor
        this.callLogAction = callLog.callLogAction
        this.typeOfChatMessage = callLog.typeOfChatMessage
        this.chatMessage = callLog.chatMessage
        this.isHasAttachment = callLog.isHasAttachment
        this.isPinned = callLog.isPinned
        this.activeTransmission = callLog.activeTransmission
        this.affiliation = callLog.affiliation
    }


}
