/*
 * Holds one push notification decoded with kotlinx.serialization, with PascalCase JSON keys set by
 * SerialName, and Id has none, so its key stays "Id".
 */
package com.calvelia.nfresponder.apis.features.userpushnotification.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotification (
     val Id : Long,
    @SerialName("OperationId")
     val operationId : Long,
    @SerialName("Payload")
     val payload : String,
    @SerialName("SentTime")
     val time : String,
    @SerialName("IsReadNotification")
     val isReadNotification : Boolean,
)
