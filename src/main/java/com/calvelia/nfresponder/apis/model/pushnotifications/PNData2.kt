/*
 * Carries a push-to-talk notification as nine strings read from a map whose keys are named for the
 * given PushSupport, and writes them back to a Bundle under the same names. The Bundle constructor
 * builds such a map and delegates to the primary one, so both paths share the init block. Map and
 * pushSupport must agree: a legacy-keyed map read with PUSH_NEW yields empty strings for every
 * field except display and recordId, whose names match in both formats.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle
import bundles.readInt
import bundles.readLong

/**
 * Push payload holding push-to-talk data, built either from a key/value map
 * or from a Bundle, and convertible back to a Bundle.
 */

class PNData2(
    map: Map<String, String?>,
    private val pushSupport: PushSupport
)
    : PushPayloadKeys(), PushPayload {
    private val pttInviteCreationTime: String
    private val pttGroupId: String
    private val display: String
    val pttGroupName: String
    private val pttActionTypeName: String
    private val operationId: String
    private val recordId: String
    private val pttChannelId: String
    val organizationId: String

    /**
     * Every missing or null value becomes an empty string, so all nine fields are non-null after
     * construction.
     */
    init {
        pttInviteCreationTime = map[Keys.pttInviteCreationTime.forSupport(pushSupport)] ?: ""
        pttGroupId =  map[Keys.pttGroupId.forSupport(pushSupport)] ?: ""
        display =  map[Keys.display.forSupport(pushSupport)] ?: ""
        pttGroupName =  map[Keys.pttGroupName.forSupport(pushSupport)] ?: ""
        pttActionTypeName =  map[Keys.pttActionType.forSupport(pushSupport)] ?: ""
        operationId =  map[Keys.operation.forSupport(pushSupport)] ?: ""
        recordId =  map[Keys.recordId.forSupport(pushSupport)] ?: ""
        organizationId =  map[Keys.organization.forSupport(pushSupport)] ?: ""
        pttChannelId =  map[Keys.pttChannelId.forSupport(pushSupport)] ?: ""
    }

    /**
     * True only when operationId parses as an integer equal to 150; an empty or non-numeric id, or
     * the "-1" the Bundle constructor stores for a missing operation, gives false.
     */
    fun isOperation150() = operationId.toIntOrNull() == 150

    /**
     * Writes each field with putString under its key for pushSupport, empty strings included, then
     * lets pushSupport add its own version entry.
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(Keys.pttInviteCreationTime.forSupport(pushSupport), pttInviteCreationTime)
        bundle.putString(Keys.pttGroupId.forSupport(pushSupport), pttGroupId)
        bundle.putString(Keys.display.forSupport(pushSupport), display)
        bundle.putString(Keys.pttGroupName.forSupport(pushSupport), pttGroupName)
        bundle.putString(Keys.pttActionType.forSupport(pushSupport), pttActionTypeName)
        bundle.putString(Keys.operation.forSupport(pushSupport), operationId)
        bundle.putString(Keys.recordId.forSupport(pushSupport), recordId)
        bundle.putString(Keys.organization.forSupport(pushSupport), organizationId)
        bundle.putString(Keys.pttChannelId.forSupport(pushSupport), pttChannelId)
        pushSupport.putVersion(bundle)

        return bundle
    }

    /**
     * Strings default to empty, but operation and organization are read as numbers with -1
     * defaults and stored as decimal text, so a Bundle lacking them gives "-1", not "". The extra
     * pushSupport.toPair() entry is never read by the init block.
     */
    constructor(bundle: Bundle, pushSupport: PushSupport)
            : this(mapOf(
            Keys.pttInviteCreationTime.forSupport(pushSupport) to bundle.getString(Keys.pttInviteCreationTime.forSupport(pushSupport), ""),
            Keys.pttGroupId.forSupport(pushSupport) to bundle.getString(Keys.pttGroupId.forSupport(pushSupport), ""),
            Keys.display.forSupport(pushSupport) to bundle.getString(Keys.display.forSupport(pushSupport), ""),
            Keys.pttGroupName.forSupport(pushSupport) to bundle.getString(Keys.pttGroupName.forSupport(pushSupport), ""),
            Keys.pttActionType.forSupport(pushSupport) to bundle.getString(Keys.pttActionType.forSupport(pushSupport), ""),
            Keys.operation.forSupport(pushSupport)  to readInt(bundle, Keys.operation.forSupport(pushSupport), -1).toString(),
            Keys.organization.forSupport(pushSupport)  to readLong(bundle, Keys.organization.forSupport(pushSupport), -1L).toString(),
            Keys.recordId.forSupport(pushSupport)  to bundle.getString(Keys.recordId.forSupport(pushSupport), ""),
            Keys.pttChannelId.forSupport(pushSupport) to bundle.getString(Keys.pttChannelId.forSupport(pushSupport), ""),
            pushSupport.toPair()
                ), pushSupport)
}
