package debuginfo

/**
 * Debug information sent to the chat backend: collected log lines for a conversation, or (as an
 * [Event]) a single named event with its details.
 */
open class DebugInfoData(
    val log: List<String>? = null,
    val acknowledgementKey: String? = null,
    val chatId: String? = null,
    val conversationId: String? = null,
) {
    /** One event, e.g. mapOf("type" to "bot_trigger_waiting_timed_out", "bot_id" to id). */
    class Event(val details: Map<String, Any?>) : DebugInfoData()
}
