/*
 * Maps each DebugInfoData case to the ChatException of the same name, so debug data can be handled
 * as an exception value.
 */
package app.statemap

import app.debuginfo.DebugInfoData
import app.errors.ChatException

/**
 * The when is an expression over is-checks, so every DebugInfoData subtype needs a branch, and
 * adding a subtype without one stops compilation. Most branches forward cause. The two timeout
 * cases turn value into text with toString, LauncherException takes no argument, and
 * NullScreenNameException takes screenName.
 */
fun DebugInfoData.toRxModel(): ChatException = when (this) {
    is DebugInfoData.ApplicationContextException -> ChatException.ApplicationContextException(cause)
    is DebugInfoData.ApplicationContextFromAttachInfoException ->
        ChatException.ApplicationContextFromAttachInfoException(cause)

    is DebugInfoData.BotTriggerReceivedAfterTimeout ->
        ChatException.BotTriggerReceivedAfterTimeout(value.toString())

    is DebugInfoData.BotTriggerWaitingTimeout ->
        ChatException.BotTriggerWaitingTimeout(value.toString())

    is DebugInfoData.LauncherException -> ChatException.LauncherException()
    is DebugInfoData.NullScreenNameException -> ChatException.NullScreenNameException(screenName)
    is DebugInfoData.DeviceConfigException -> ChatException.DeviceConfigException(cause)
    is DebugInfoData.EncryptedPrefsCreationFailed -> ChatException.EncryptedPrefsCreationFailed(cause)
    is DebugInfoData.MasterKeyCreationFailed -> ChatException.MasterKeyCreationFailed(cause)
    is DebugInfoData.EncryptedPrefsDeletionFailed -> ChatException.EncryptedPrefsDeletionFailed(cause)
    is DebugInfoData.VisitorReRegistrationAcknowledgedException ->
        ChatException.VisitorReRegistrationAcknowledgedException(cause)

    is DebugInfoData.VisitorGuestAcknowledgedException ->
        ChatException.VisitorGuestAcknowledgedException(cause)
}
