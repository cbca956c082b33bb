/*
 * Keeps the client-side messaging state: contact search results and the chosen recipients, draft
 * answers for a multiple choice question, per-mode list filters, and per-mode message lists held
 * in memory and mirrored to SecureFileStore files. queryMessages fetches a list from the server
 * and, unless it is a text search, stores it through cacheMessages, and getMessages serves the
 * in-memory list or falls back to the file. Status changes (acknowledge, choice, text) build a
 * JsonBuilder with buildStatusParams and pass it to updateMessageState, which posts with retries,
 * re-queries the inbox and then patches the local copy. Pin and delete post the same upsert
 * endpoint and then edit the in-memory list and rewrite its file.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.model

import android.content.Context
import android.location.Location
import android.net.Uri
import app.json2.JsonBuilder
import app.json2.JsonParser2
import json.mapTo
import messaging.findByUserId
import app.net.ApiClient
import app.net.ApiResponse
import app.net.FileDownloader
import app.net.ServerUrlBuilder
import network.appendDispatchPath
import network.appendSearchPath
import network.appendUserId
import app.secure.storage.SecureFileStore
import time.isFuture
import app.util.StringUtils
import util.ifNullOrEmpty
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.AppMessageKind
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageKind
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageState
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessagesListMode
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.OutgoingMessage
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.OpenEndedMessage
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MultipleChoiceMessage
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.PlainMessage
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import com.calvelia.nfresponder.apis.utils.files.AttachFileProvider
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.util.EnumMap
import java.util.concurrent.ConcurrentSkipListSet

class MessagesModel {
    /**
     * In-memory lists keyed by mode; a missing or empty entry makes getMessages read the cache
     * file again, and the stored list object itself is handed to callers.
     */
    private val messagesByMode = EnumMap<MessagesListMode, ArrayList<Message2>>(MessagesListMode::class.java)
    val contacts = ArrayList<MessageContactDescriptor>()
    /**
     * A ConcurrentSkipListSet without a comparator orders elements by their natural order, so
     * descriptors must be Comparable and two that compare equal count as one selection.
     */
    val selectedContacts = ConcurrentSkipListSet<MessageContactDescriptor>()
    /**
     * Updated only when the search request succeeds, even if parsing its body then fails.
     */
    var lastSearchText = ""
        private set
    private val answers = ArrayList<String>()
    /**
     * Only INBOX and OUTBOX start with an entry, both accepting every kind.
     */
    private val modeFilters = mutableMapOf(
        MessagesListMode.INBOX to defaultFilter,
        MessagesListMode.OUTBOX to defaultFilter
    )


    val answerCount get() = answers.size


    /**
     * Runs the request on the caller's thread and returns a new list; on success it also replaces
     * contacts, while a failed request or an unparsable body leaves contacts untouched and returns
     * an empty list.
     */
    fun searchContacts(searchText: String): ArrayList<MessageContactDescriptor> {
        val result = ArrayList<MessageContactDescriptor>()

        val uri = ServerUrlBuilder()
            .buildApiPath("redis/autocomplete_redis/json/#org/#org")
            .appendDispatchPath()
            .appendSearchPath()
            .appendQueryParameter("options", "34")
            .appendQueryParameter("showAllTypeUsers", "true")
            .appendQueryParameter("showDisableUsers", "false")
            .appendQueryParameter("filterUserFieldName", "")
            .appendQueryParameter("DispatchFilterPolicy", "2")
            .appendQueryParameter("searchText", searchText)
            .build()

        val response = ApiClient().get(uri.toString())
        if (response.isSuccess) {
            lastSearchText = searchText
            try {
                // If parsing throws, the catch below swallows it before anything is added, so
                // result and contacts are never partly filled.
                val newContacts = JSONArray(response.body).mapTo { index ->
                    MessageContactDescriptor(getJSONObject(index))
                }
                result.addAll(newContacts)
                contacts.clear()
                contacts.addAll(newContacts)
            } catch (_: Exception) {
            }
        } else {
            result.clear()
        }
        return result
    }

    /**
     * Returns the live set, not a copy, so later changes show through the returned reference.
     */
    fun addSelectedContact(item: MessageContactDescriptor): ConcurrentSkipListSet<MessageContactDescriptor> {
        selectedContacts.add(item)
        return selectedContacts
    }

    fun removeSelectedContact(item: MessageContactDescriptor): ConcurrentSkipListSet<MessageContactDescriptor> {
        selectedContacts.remove(item)
        return selectedContacts
    }

    /**
     * An out-of-range position gives an empty string instead of throwing.
     */
    fun getAnswerAt(position: Int): String = answers.getOrNull(position) ?: ""

    fun addAnswer(answer: String): ArrayList<String> {
        answers.add(answer)
        return answers
    }

    /**
     * Pads the list with empty strings up to the position, so with two answers and position 4
     * three blanks are added (size 5) before index 4 is set; returns the previous value, which is
     * "" for a padded slot.
     */
    fun replaceAnswerAt(position: Int, string: String): String {
        while (answers.size < position + 1) answers.add("")
        return answers.set(position, string)
    }

    /**
     * Unlike getAnswerAt, an index outside the list throws from removeAt.
     */
    fun removeAnswerAt(position: Int): String = answers.removeAt(position)

    fun clearAnswers() {
        answers.clear()
    }

    /**
     * Only the three listed kinds are supported; any other MessageKind throws a RuntimeException.
     */
    fun createResponse(type: MessageKind): OutgoingMessage = when (type) {
        MessageKind.MESSAGE -> PlainMessage()
        MessageKind.OPEN_ENDED_QUESTION -> OpenEndedMessage()
        MessageKind.MULTIPLE_CHOICE_QUESTION -> {
            val t = MultipleChoiceMessage()
            // Blank answers, including the padding from replaceAnswerAt, are dropped, so ["Yes",
            // "", "No"] gives the labels ["Yes", "No"].
            t.setLabels(answers.filter { it.isNotBlank() })
            t
        }

        else -> throw RuntimeException("Under construction")
    }

    /**
     * A missing status counts as NONE; the new state is an upgrade when its serverEnum is strictly
     * greater, and an equal state counts only when allowUpdate is true.
     */
    fun isStateUpgrade(message: Message2, newState: MessageState, allowUpdate: Boolean): Boolean {
        val status = message.findResponse(ConfigurationStore.getInstance().userId).status
        return (status ?: MessageState.NONE).serverEnum < newState.serverEnum || (allowUpdate && status == newState)
    }

    fun sendMessage(message: OutgoingMessage): ApiResponse {
        // Set before toJson below, so the serialized body carries the current user's id and any
        // earlier value is overwritten.
        message.creatorMobileUserId = ConfigurationStore.getInstance().userId
        val url = ServerUrlBuilder().buildApiPath("Messages/Send/json/#org/#org").toString()
        return ApiClient().post(
            urlStr = url,
            data = message.toJson().toString()
        )
    }

    /**
     * The whole file is read into memory and base64-encoded inside the blocking block; any
     * exception there, including a failed read, becomes a failed ApiResponse, so the method
     * returns null instead of throwing.
     */
    suspend fun uploadPhoto(file: File, cloudFileName: String): String? {
        val response = try {
            JMCoroutines.withBlocking {
                val url = ServerUrlBuilder().buildApiPath("Files/UploadFile/json/#org/#org").toString()
                val body = JsonBuilder(
                    "StorageSettingsType" to 9,
                    "FileName" to cloudFileName,
                    "FileExtension" to "jpeg",
                    "ByteArray" to StringUtils.base64Encode(
                        file.readBytes()
                    )
                ).toString()
                ApiClient().post(
                    urlStr = url,
                    data = body
                )
            }
        } catch (ex: Exception) {
            ApiResponse(ex)
        }
        // On success the uploaded file's address is read from the "URL" field of the response
        // JSON.
        return if (response.isSuccess) response.json?.optString("URL") else null
    }

    /**
     * Fetches the server's summary-file descriptor, downloads the file it points to into the
     * attachment share area and returns a share Uri with its content type; every failure path ends
     * in a CaughtException.
     */
    fun downloadResponsesSummary(
        context: Context,
        messageId: Int
    ): android.util.Pair<Uri, String> {
        val url = ServerUrlBuilder()
            .buildApiPath("Messages/ResponsesSummaryFile/json/#org/#org")
            .appendQueryParameter("MessageId", messageId.toString())
            .appendQueryParameter("ShowUserMessageStatuses", "true")
            .appendQueryParameter("IgnoreValidity", "true")
            .appendQueryParameter("FileFormat", "1")
            .build()
        val response = ApiClient().get(url.toString())
        // A failed request throws with the response's error before any parsing.
        if (!response.isSuccess) {
            throw CaughtException(response.error)
        }
        val parser = JsonParser2(response.body)
        val contentUrl = parser.getRawString("URL", "") ?: ""
        val mimeType = parser.getRawString("ContentType", "")
        val mimeType2 = AttachFileProvider.getMimeTypeFromUri(contentUrl)

        val fileUrl = contentUrl
        // The server's ContentType and the type guessed from the URL are both passed to
        // ifNullOrEmpty to pick the returned type.
        val contentType = ifNullOrEmpty(mimeType, mimeType2)

        // The name depends only on messageId, so downloads of the same message reuse one file
        // name; a blank URL, no share file or a failed download all leave targetFile null.
        val targetFile = if (fileUrl.isNotBlank()) {
            val targetFile = AttachFileProvider.getShareFile(
                context,
                AttachFileProvider.Share.ATTACHMENT,
                "report_for_send_message_$messageId.xls"
            )
            if (targetFile != null && FileDownloader().download(fileUrl, targetFile)) {
                targetFile
            } else {
                null
            }
        } else {
            null
        }
        if (targetFile != null) {
            val fileUri = AttachFileProvider.getShareUri(context, targetFile)
            return android.util.Pair(fileUri, contentType)
        }
        // Reached for every case that produced no file, each reported the same way with an
        // IOException cause.
        throw CaughtException("Failed to download", IOException())
    }

    /**
     * A null mode is ignored and nothing is stored.
     */
    fun setModeFilter(mode: MessagesListMode?, f: (AppMessageKind) -> Boolean) {
        mode?.let {
            modeFilters[mode] = f
        }
    }

    /**
     * A null mode looks up NONE, which has no entry unless one was set for it, so the result is
     * then null.
     */
    fun getModeFilter(mode: MessagesListMode?): ((AppMessageKind) -> Boolean)? =
        modeFilters[mode ?: MessagesListMode.NONE]


    /**
     * Synchronized on this instance; an empty in-memory list is treated as missing, so an empty
     * mode reads its file again on every call.
     */
    @Synchronized
    fun getMessages(
        context: Context,
        messagesListMode: MessagesListMode
    ): ArrayList<Message2> {
        val itemsOrNull = messagesByMode[messagesListMode]?.let {
            if (it.isEmpty()) {
                null
            } else {
                it
            }
        }
        if (itemsOrNull != null) {
            return itemsOrNull
        }
        val cached = readCachedMessages(context, messagesListMode)
        messagesByMode[messagesListMode] = cached
        applyOwnUserId(cached, ConfigurationStore.getInstance().userId)
        return cached
    }

    /**
     * Dropping the entry forces getMessages to read back; without cacheOnly a successful query
     * first stores fresh items in memory and file, and a failed query falls back to the file.
     */
    @Synchronized
    fun reloadMessages(
        context: Context,
        messagesListMode: MessagesListMode,
        cacheOnly: Boolean
    ): ArrayList<Message2> {
        messagesByMode.remove(messagesListMode)
        if (!cacheOnly) queryMessages(context, messagesListMode)
        return getMessages(context, messagesListMode)
    }

    /**
     * Returns null on request failure so callers can tell it from an empty result; modes other
     * than INBOX and OUTBOX throw before any request.
     */
    fun queryMessages(
        context: Context,
        mode: MessagesListMode,
        searchText: String = ""
    ): ArrayList<Message2>? {
        val items = ArrayList<Message2>()
        val url = when (mode) {
            // The inbox query is limited to the current user and adds IgnoreValidity and
            // IsDeleted=false, which the outbox query does not send.
            MessagesListMode.INBOX -> {
                ServerUrlBuilder().buildApiPath("Messages/Query/json/#org/#org")
                    .appendUserId("MobileUserId")
                    .appendQueryParameter("ShowUserMessageStatuses", "true")
                    .appendQueryParameter("TimeFramePolicy", "1")
                    .appendQueryParameter("IgnoreValidity", "true")
                    .appendQueryParameter("IsDeleted", "false")
                    .also {
                        if (searchText.isNotEmpty()) {
                            it.appendQueryParameter("MsgTextSearch", searchText)
                        }
                    }
                    .build().toString()
            }

            MessagesListMode.OUTBOX -> {
                ServerUrlBuilder().buildApiPath("Messages/Query/json/#org/#org")
                    .appendQueryParameter("ShowUserMessageStatuses", "true")
                    .appendQueryParameter("TimeFramePolicy", "1")
                    .also {
                        if (searchText.isNotEmpty()) {
                            it.appendQueryParameter("MsgTextSearch", searchText)
                        }
                    }
                    .build().toString()
            }

            else -> {
                throw RuntimeException("mode = $mode")
            }
        }
        val response = ApiClient().get(url)
        if (response.isSuccess) {
            items.addAll(
                JsonParser2(response.body)
                    .getArrayParser("Messages")
                    .parseAll(Message2::class.java)
            )
            applyOwnUserId(items, ConfigurationStore.getInstance().userId)
            // Search results are not cached, so memory and file always hold the last unfiltered
            // list.
            if (searchText.isEmpty()) {
                cacheMessages(context, mode, items)
            }
            return items
        } else {
            return null
        }
    }

    fun acknowledgeMessage(
        context: Context,
        message: Message2?,
        messageState: MessageState,
        location: Location?
    ): ApiResponse {
        // A null message produces a failed response wrapping a NullPointerException instead of
        // throwing.
        if (message == null) {
            return ApiResponse(NullPointerException())
        }
        val params = buildStatusParams(message.id, messageState, location)
        // The photo URL is sent only when it is non-empty.
        message.userPhotoUrl?.let {
            if (it.isNotEmpty()) {
                params.putString("UserPhotoUrl", message.userPhotoUrl)
            }
        }
        return updateMessageState(context, params, message.id, messageState)
    }

    fun respondWithChoice(
        context: Context,
        message: Message2,
        messageState: MessageState,
        choice: Message2.Choice?,
        location: Location?
    ): ApiResponse {
        val params = buildStatusParams(message.id, messageState, location)
        // Without a choice or answer id the status is still posted, just with no UserMessageAnswer
        // field.
        if ((choice != null) && choice.hasAnswerId()) {
            params.putNumber("UserMessageAnswer", choice.answerId)
        }
        message.userPhotoUrl?.let {
            if (it.isNotEmpty()) {
                params.putString("UserPhotoUrl", message.userPhotoUrl)
            }
        }
        return updateMessageState(context, params, message.id, messageState)
    }

    fun respondWithText(
        context: Context,
        message: Message2,
        messageState: MessageState,
        responseText: String?,
        location: Location?
    ): ApiResponse {
        // A null text fails before any request; an empty string is still sent.
        if (responseText == null) {
            return ApiResponse(NullPointerException())
        }
        val params = buildStatusParams(message.id, messageState, location)
        params.putString("AnswerText", responseText)
        message.userPhotoUrl?.let {
            if (it.isNotEmpty()) {
                params.putString("UserPhotoUrl", message.userPhotoUrl)
            }
        }
        return updateMessageState(context, params, message.id, messageState)
    }

    /**
     * The server is updated first; the local flag is changed only when the mode's list is in
     * memory, and with no such list the method returns false even after the server accepted the
     * change.
     */
    fun setMessagePinned(
        context: Context,
        item: Message2,
        isPinned: Boolean,
        mode: MessagesListMode = MessagesListMode.INBOX
    ): Boolean {
        val url = ServerUrlBuilder()
            .buildApiPath("Messages/UpsertUserStatus/json/#org/#org").toString()
        val c = ConfigurationStore.getInstance()
        val body = JsonBuilder(
            "UpdatePolicy" to 1,
            "UserID" to c.userId,
            "MessageId" to item.id,
            "IsPinned" to isPinned,
            "OrganizationId" to c.orgId
        ).toString()
        val success = ApiClient().post(
            urlStr = url,
            data = body
        ).isSuccess
        if (!success) {
            return false
        }
        // The list is rewritten to file even when no message with this id is found in it.
        val cached = messagesByMode[mode] ?: return false
        cached.firstOrNull { it.id == item.id }?.let {
            val res = it.findByUserId()
            res?.pinned = isPinned
        }
        writeCachedMessages(context, mode, cached)
        return success
    }

    fun deleteMessage(
        context: Context,
        item: Message2,
        mode: MessagesListMode = MessagesListMode.INBOX
    ): Boolean {
        // an unexpired message can be deleted only after the user replied
        if (item.validityTimeMs.isFuture() &&
            (item.selectedResponse.status != MessageState.USER_REPLIED)
        ) {
            return false
        }
        // On success every in-memory entry with this id is removed and the file rewritten; if the
        // mode's list is not loaded the method returns false even though the server call
        // succeeded.
        val url = ServerUrlBuilder().buildApiPath("Messages/UpsertUserStatus/json/#org/#org").toString()
        val c = ConfigurationStore.getInstance()
        val body = JsonBuilder(
            "UpdatePolicy" to 1,
            "UserID" to c.userId,
            "MessageId" to item.id,
            "IsDeleted" to true,
            "OrganizationId" to c.orgId
        ).toString()
        val isSuccess = ApiClient().post(
            urlStr = url,
            data = body
        ).isSuccess
        if (isSuccess) {
            val list = messagesByMode[mode] ?: return false
            val list2 = list.filter { it.id == item.id }
            list.removeAll(list2)
            writeCachedMessages(context, mode, list)
        }
        return isSuccess
    }

    /**
     * Replaces the in-memory list with the given list object and writes the same list to the
     * mode's file.
     */
    @Synchronized
    private fun cacheMessages(
        context: Context,
        lsType: MessagesListMode,
        messages: ArrayList<Message2>
    ) {
        messagesByMode[lsType] = messages
        writeCachedMessages(context, lsType, messages)
    }

    private fun postUserStatus(
        context: Context,
        body: JsonBuilder
    ): ApiResponse {
        val url = ServerUrlBuilder()
            .buildApiPath("Messages/UpsertUserStatus/json/#org/#org")
            .toString()
        var status: ApiResponse
        var tries = 3
        // one attempt plus up to three retries
        do {
            // Success stops the loop before tries is decremented, and the retry check runs with
            // tries at 3, 2, 1 and 0.
            status = ApiClient().post(
                url,
                body.toString(),
                null,
                ApiClient.RequestParams().withTimeouts(30, 30)
            )
        } while (!status.isSuccess && tries-- > 0)
        // A successful status post re-queries the inbox, refreshing both memory and file; that
        // query's result is not checked.
        if (status.isSuccess) {
            queryMessages(
                context, MessagesListMode.INBOX
            )
        }
        return status
    }

    /**
     * Runs after the inbox re-query, so it patches the freshly fetched list; any exception is
     * swallowed so local caching cannot change the result returned to callers.
     */
    @Synchronized
    private fun applyStateLocally(
        context: Context,
        messageId: Long,
        status: MessageState
    ) {
        try {
            val messages = getMessages(context, MessagesListMode.INBOX)
            val local = messages.firstOrNull { it.id == messageId }
            if (local != null) {
                val response = local.findResponse(ConfigurationStore.getInstance().userId)
                response.status = status
                // Written only when the message is found; otherwise memory and file stay as they
                // are.
                cacheMessages(context, MessagesListMode.INBOX, messages)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Posts the status and, on success, applies it to the local inbox copy so it shows without
     * waiting for another query.
     */
    private fun updateMessageState(
        context: Context,
        updateJson: JsonBuilder,
        msgId: Long,
        status: MessageState
    ): ApiResponse {
        // The alert is removed before the post, so it is gone even when the post fails.
        if (status.isReadOrLater) {
            AlertModel.instance.removeMessage(msgId)
        }
        val success = postUserStatus(context, updateJson)
        if (success.isSuccess) {
            // send was success: the local status can be set immediately
            applyStateLocally(context, msgId, status)
        }
        return success
    }

    /**
     * Latitude and longitude are added only when a location is given.
     */
    private fun buildStatusParams(
        messageId: Long,
        status: MessageState,
        location: Location?
    ): JsonBuilder {
        val c = ConfigurationStore.getInstance()
        val j = JsonBuilder(
            "UserID" to c.userId,
            "MessageId" to messageId,
            "UserMessageStatus" to status.serverEnum,
            "OrganizationId" to c.orgId,
        )
        if (location != null) {
            j.putNumber("Lat", location.latitude)
            j.putNumber("Long", location.longitude)
        }
        return j
    }

    companion object {
        /**
         * Accepts every kind; the JvmName annotation names the getter as seen from Java.
         */
        @get:JvmName("defaultFilterValue") val defaultFilter: (AppMessageKind) -> Boolean = { true }

        /**
         * Calls findResponse with the given user id on each message, discards the result and
         * returns the same collection.
         */
        private fun applyOwnUserId(
            items: Collection<Message2>,
            ownUserId: Long
        ): Collection<Message2> {
            items.forEach { it.findResponse(ownUserId) }
            return items
        }


        /**
         * A null collection gives 0; each response whose status, with null read as NONE, is not
         * isBeforeUserReply is counted.
         */
        fun countUnansweredResponses(responses: Collection<Message2.Response2>?): Int {
            return if (responses == null) 0
            else responses.count { !(it.status ?: MessageState.NONE).isBeforeUserReply }
        }


        /**
         * Queries a single message for the current user and returns null when the request fails.
         */
        private fun fetchMessage(messageId: Long): Message2? {
            val params = ServerUrlBuilder().buildApiPath("Messages/Query/json/#org/#org")
                .appendUserId("MobileUserId")
                .appendQueryParameter("MessageId", messageId.toString())
                .appendQueryParameter("ShowUserMessageStatuses", "true")
                .appendQueryParameter("TimeFramePolicy", "1")
                .build()
            val response = ApiClient().get(params.toString())
            if (!response.isSuccess) return null
            val items = JsonParser2(response.body)
                .getArrayParser("Messages")
                .parseAll(Message2::class.java)
            // An empty Messages array gives null.
            return items.firstOrNull()
        }

        /**
         * For example, INBOX maps to "Messages_INBOX.json".
         */
        private fun getCacheFileName(
            lsType: MessagesListMode
        ): String = "Messages_${lsType.name}.json"

        /**
         * Synchronized inside the companion, so it locks the companion object rather than any
         * MessagesModel instance; it parses the mode's file and calls findResponse with the
         * current user id on every message.
         */
        @Synchronized
        private fun readCachedMessages(
            context: Context,
            lsType: MessagesListMode
        ): ArrayList<Message2> {

            val body = SecureFileStore(context).readJson(getCacheFileName(lsType))

            val ownUserId = ConfigurationStore.getInstance().userId

            val messages = JsonParser2(body)
                .getArrayParser("Messages")
                .parseAll(Message2::class.java)

            messages.forEach { it.findResponse(ownUserId) }

            return messages
        }

        /**
         * The messages get applyOwnUserId before being serialized, and the whole list replaces the
         * file's content.
         */
        @Synchronized
        private fun writeCachedMessages(
            context: Context,
            lsType: MessagesListMode,
            messages: ArrayList<Message2>
        ) {
            val c = ConfigurationStore.getInstance()
            applyOwnUserId(messages, c.userId)

            val storage = SecureFileStore(context)
            storage.writeJson(
                getCacheFileName(lsType),
                JsonBuilder().putList("Messages", messages).json
            )
        }

        fun getDefaultFilter(): (AppMessageKind) -> Boolean = defaultFilter

        /**
         * Only the file is changed: the fetched message is inserted first, while an in-memory
         * non-empty list for that mode keeps being returned until it is reloaded; when the fetch
         * gives null the file is left alone.
         */
        @Synchronized
        fun prependMessage(
            context: Context,
            mode: MessagesListMode,
            testId: Long,
        ): Message2? {
            val fetched = fetchMessage(testId)
            if (fetched != null) {
                val cached = readCachedMessages(context, mode)
                cached.add(0, fetched)
                writeCachedMessages(context, mode, cached)
            }
            return fetched
        }
    }
}
