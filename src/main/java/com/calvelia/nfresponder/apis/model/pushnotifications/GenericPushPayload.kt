/*
 * Models the non-push-to-talk notification kinds as a closed set: the private constructor lets
 * only the nested subclasses exist, and each fixes its own GenericPushType. PushDispatcher hands
 * any instance to PushListener.onPush(context, GenericPushPayload), and only
 * CollectiveMessagePayload reads raw key/value data itself.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

/**
 * Data structure for collecting and parsing generic push notifications.
 *
 */
sealed class GenericPushPayload private constructor(
    val pushType: GenericPushType
) : PushPayloadKeys(), PushPayload {

    class CollectiveMessagePayload(val map: Map<String,String>,
        private val pushSupport: PushSupport) :
        GenericPushPayload(GenericPushType.COLLECTIVE_MESSAGE) {


        /**
         * With PUSH_NEW the lookup tries "subjectMsg" and then the legacy "SubjectMsg"; for any
         * other support both lookups use the legacy key, so a missing entry gives null.
         */
        val subjectMsg: String?
            get() = map[Keys.subjectMsg.forSupport(pushSupport)]
                ?: map[Keys.subjectMsg.legacyValue]

        val body: String?
            get() = map[Keys.bodyMsg.forSupport(pushSupport)]
                ?: map[Keys.bodyMsg.legacyValue]
    }

    class AssignToUnitPayload internal constructor(
        val unitId: Long?,
        val unitUserId: Long?,
        val unitName: String?
    ) : GenericPushPayload(GenericPushType.ASSIGN_TO_UNIT) {
    }

    class AssignedPolicyPayload internal constructor(
        private val id: String?,
        val policyId: String?,
        private val policyName: String?,
        private val colorCode: String?,
        private val colorName: String?,
        private val policyType: String?
    ) : GenericPushPayload(GenericPushType.ASSIGNED_POLICY) {
    }

    class RemovedPolicyPayload internal constructor(
        private val id: String?
    ) : GenericPushPayload(GenericPushType.REMOVED_POLICY) {
    }

    class RemovedFromUnitPayload internal constructor(
        private val unitId: Long?,
        val unitName: String?
    ) : GenericPushPayload(GenericPushType.REMOVED_FROM_UNIT) {
    }

}
