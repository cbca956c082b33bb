/*
 * Defines a closed set of chat failure kinds, each tagged with a fixed snake_case type string.
 * Each kind may also carry message or stack trace text. Each subclass fixes its type and picks
 * which of message and stack trace the caller supplies, and a few also fix a default message.
 * Because the hierarchy is sealed, a when over it can be exhaustive.
 */
package app.errors

/**
 * It is not a Throwable, so instances cannot be thrown and are passed around as values. The base
 * constructor receives null for message or stack trace when a subclass does not pass them, but a
 * subclass that redeclares either one returns its own argument through these open properties.
 */
sealed class ChatException(val type: String = "exception", open val message: String? = null, open val stackTrace: String? = null) {

    /**
     * Carries neither message nor stack trace, so only its type string identifies it.
     */
    class LauncherException: ChatException("launcher_exception")

    class MessagesSyncDataException(override val message: String?, override val stackTrace: String?): ChatException("messages_sync_data_exception")

    /**
     * The message is fixed here, and only the stack trace comes from the caller.
     */
    class ApplicationContextException(override val stackTrace: String?): ChatException("application_context", "Application context from MobilistenInitProvider.kt is null")

    /**
     * Unlike the kind above, it also passes stackTrace to the base, although the override already
     * exposes it.
     */
    class ApplicationContextFromAttachInfoException(override val stackTrace: String?): ChatException("application_context_from_attach_info", "Application context from MobilistenInitProvider.kt is null", stackTrace)

    class NullScreenNameException(override val message: String?): ChatException("null_screen_name")

    class ChatIdNullException(override val message: String?): ChatException("chat_id_is_null_from_open_conversation")

    class OpenConversationException(override val message: String?, override val stackTrace: String?): ChatException("open_conversation_exception")

    class NullOpenConversationResponseException(override val message: String?): ChatException("null_response_from_open_conversation")

    class BotTriggerWaitingTimeout(override val message: String?): ChatException("bot_trigger_waiting_timed_out")

    class BotTriggerReceivedAfterTimeout(override val message: String?): ChatException("bot_trigger_received_after_timed_out")

    class DeviceConfigException(override val stackTrace: String?): ChatException("device_config_exception")

    /**
     * The stack trace defaults to null, so this kind and the two after it can be created with no
     * arguments.
     */
    class EncryptedPrefsCreationFailed(override val stackTrace: String? = null): ChatException("encrypted_shared_preferences_creation_failed", "EncryptedSharedPreferences creation failed")

    class MasterKeyCreationFailed(override val stackTrace: String? = null): ChatException("encrypted_shared_preferences_master_key_creation_failed", "EncryptedSharedPreferences master key creation failed")

    class EncryptedPrefsDeletionFailed(override val stackTrace: String? = null): ChatException("encrypted_shared_preferences_deletion_failed", "EncryptedSharedPreferences deletion failed")

    class GetMessagesZldtNull(override val message: String?): ChatException("get_messages_zldt_is_null")

    class GetMessagesInsufficientData(override val message: String?): ChatException("get_messages_insufficient_data")

    class JoinConversationInsufficientData(override val message: String?): ChatException("join_conversation_insufficient_data")

    class OpenConversationInsufficientData(override val message: String?): ChatException("open_conversation_insufficient_data")

    class ReadMessageInsufficientData(override val message: String?): ChatException("read_message_insufficient_data")

    class VisitorReRegistrationAcknowledgedException(override val stackTrace: String?): ChatException("visitor_failure_re_registration_acknowledged")

    class VisitorGuestAcknowledgedException(override val stackTrace: String?): ChatException("visitor_failure_guest_acknowledged")
    class DuplicateConversationException(override val message: String?): ChatException("tried_to_create_duplicate_conversation")
}
