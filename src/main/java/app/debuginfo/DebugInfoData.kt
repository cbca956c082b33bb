package app.debuginfo

/**
 * Failures and timeouts of the chat SDK worth reporting. The cause values are stack traces as
 * text; the timeout values are milliseconds.
 */
sealed class DebugInfoData {
    class ApplicationContextException(val cause: String?) : DebugInfoData()
    class ApplicationContextFromAttachInfoException(val cause: String?) : DebugInfoData()
    class BotTriggerReceivedAfterTimeout(val value: Long) : DebugInfoData()
    class BotTriggerWaitingTimeout(val value: Long) : DebugInfoData()
    class LauncherException : DebugInfoData()
    class NullScreenNameException(val screenName: String?) : DebugInfoData()
    class DeviceConfigException(val cause: String?) : DebugInfoData()
    class EncryptedPrefsCreationFailed(val cause: String? = null) : DebugInfoData()
    class MasterKeyCreationFailed(val cause: String? = null) : DebugInfoData()
    class EncryptedPrefsDeletionFailed(val cause: String? = null) : DebugInfoData()
    class VisitorReRegistrationAcknowledgedException(val cause: String?) : DebugInfoData()
    class VisitorGuestAcknowledgedException(val cause: String?) : DebugInfoData()
}
