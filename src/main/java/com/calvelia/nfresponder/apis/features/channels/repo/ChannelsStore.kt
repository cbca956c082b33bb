/*
 * Keeps the channel list in memory as a state flow and mirrors it into shared preferences as JSON.
 * Most writes run under one mutex. Each one edits a copy of the current list and ends in
 * sortAndPublish, which orders the channels, saves the JSON and then pushes the new list to
 * collectors. The selected channel id and a first-run flag sit under their own preference keys.
 * mergeApiChannels reads the saved JSON back to lay stored per-channel flags over freshly fetched
 * channels.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.LastMessage
import com.calvelia.nfresponder.apis.utils.logcat.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChannelsStore(
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
) {
    companion object {
        private const val KEY_CHANNELS = "channels_store_v2"
        private const val KEY_SELECTED_ENTITY_ID = "channels_store_selected_entity_id"
        private const val KEY_INITIALIZED = "channels_store_initialized_v1"
        /**
         * clearSelection stores this value under the selection key. It differs from the -1 default
         * returned when nothing was ever written, so "never selected" and "cleared" can be told
         * apart.
         */
        private const val SELECTION_CLEARED = -2L
    }

    /**
     * Serialises the suspend writers so that no two read-copy-modify-publish sequences interleave.
     * setActiveChannel and clearAll do not take it.
     */
    private val mutex = Mutex()
    private val channelsFlow = MutableStateFlow<List<Channel>>(emptyList())

    private val channels: StateFlow<List<Channel>> = channelsFlow.asStateFlow()

    /**
     * Reads -1 when nothing was stored and SELECTION_CLEARED after clearSelection.
     */
    val selectedEntityId: Long
        get() = sharedPreferences.getLong(KEY_SELECTED_ENTITY_ID, -1)

    val isSelectionCleared: Boolean
        get() = sharedPreferences.getLong(KEY_SELECTED_ENTITY_ID, -1) == SELECTION_CLEARED

    val isInitialized: Boolean
        get() = sharedPreferences.getBoolean(KEY_INITIALIZED, false)

    fun getChannels(): List<Channel> = channelsFlow.value

    fun getChannelsState(): StateFlow<List<Channel>> = channels

    fun findByEntityId(entityId: Long): Channel? = channelsFlow.value.firstOrNull { it.entityId == entityId }

    fun findByExternalId(externalId: String): Channel? = channelsFlow.value.firstOrNull { it.externalId == externalId }

    suspend fun updateLastMessage(
        externalId: String?,
        entityId: Long?,
        lastMessage: LastMessage?,
        bumpUnreadCount: Boolean,
    ): Channel? =
        mutex.withLock {
            val current = channelsFlow.value
            val updated = current.toMutableList()
            // A match on externalId wins, and entityId is tried only when that fails. A null
            // argument disables its own match. The found Channel is changed in place. With no
            // match the call returns null and nothing is saved or published.
            val target =
                updated.firstOrNull { externalId != null && it.externalId == externalId }
                    ?: updated.firstOrNull { entityId != null && it.entityId == entityId }
            if (target != null) {
                target.latestMessage = lastMessage
                if (bumpUnreadCount) {
                    // One bump per call, so a count of 2 becomes 3.
                    target.unreadMessagesCount += 1
                }
                sortAndPublish(updated)
            }
            target
        }

    suspend fun updateChannelMetadata(
        entityId: Long,
        name: String?,
        icon: String?,
        membersCount: Int?,
    ) = mutex.withLock {
        val updated = channelsFlow.value.toMutableList()
        val idx = updated.indexOfFirst { it.entityId == entityId }
        if (idx >= 0) {
            val existing = updated[idx]
            val newName = name ?: existing.channelName
            val newIcon = icon ?: existing.channelIcon
            val newMembers = membersCount ?: existing.membersCount
            // copy builds the new instance from constructor values, so the mutable flags and
            // latest message are set again by hand to keep them on the replacement. A null
            // argument keeps the existing value, so passing only a name leaves the icon and
            // members count as they were.
            updated[idx] =
                existing.copy(
                    channelName = newName,
                    channelIcon = newIcon,
                    membersCount = newMembers,
                ).apply {
                    isMuteSpeaker = existing.isMuteSpeaker
                    isMuteNotifications = existing.isMuteNotifications
                    isPinned = existing.isPinned
                    isSelected = existing.isSelected
                    latestMessage = existing.latestMessage
                }
            sortAndPublish(updated)
        }
    }

    suspend fun patchChannelExternalId(
        entityId: Long,
        externalId: String?,
    ) = mutex.withLock {
        val updated = channelsFlow.value.toMutableList()
        val idx = updated.indexOfFirst { it.entityId == entityId }
        if (idx >= 0) {
            val existing = updated[idx]
            updated[idx] = existing.copy(externalId = externalId)
            sortAndPublish(updated)
        }
    }

    suspend fun upsertChannel(channel: Channel) =
        mutex.withLock {
            val updated = channelsFlow.value.toMutableList()
            // Matches when externalIds agree (only if the incoming one is non-null) or when
            // entityIds agree. The first such entry is replaced whole, flags included. Otherwise
            // the channel is appended.
            val idx =
                updated.indexOfFirst {
                    (channel.externalId != null && it.externalId == channel.externalId) ||
                        it.entityId == channel.entityId
                }
            if (idx >= 0) {
                updated[idx] = channel
            } else {
                updated.add(channel)
            }
            sortAndPublish(updated)
        }

    private fun hasEntityId(
        entityId: Long,
        channel: Channel,
    ) = channel.entityId == entityId

    suspend fun removeChannel(entityId: Long) =
        mutex.withLock {
            val updated = channelsFlow.value.toMutableList()
            // Drops every entry with this entityId. The list is saved and republished only when at
            // least one entry was removed.
            val removed = updated.removeAll { hasEntityId(entityId, it) }
            if (removed) {
                sortAndPublish(updated)
            }
        }

    suspend fun setSelected(entityId: Long) =
        mutex.withLock {
            // The id is stored before the flags change, even when no channel has that id. In that
            // case every channel ends up unselected.
            sharedPreferences.edit { putLong(KEY_SELECTED_ENTITY_ID, entityId) }
            val selected = channelsFlow.value.toMutableList()
            selected.forEach { channel ->
                channel.isSelected = channel.entityId == entityId
            }
            sortAndPublish(selected)
        }

    suspend fun clearSelection() =
        mutex.withLock {
            // Overwrites the stored id with the cleared marker instead of deleting it, so
            // isSelectionCleared reads true afterwards.
            sharedPreferences.edit { putLong(KEY_SELECTED_ENTITY_ID, SELECTION_CLEARED) }
            val updated = channelsFlow.value.toMutableList()
            updated.forEach { it.isSelected = false }
            sortAndPublish(updated)
        }

    fun setActiveChannel(
        externalId: String,
        active: Boolean,
    ) {
        // Runs without the mutex and publishes the list as it is, without sorting or saving, so
        // localFlag lives only in memory. Turning one channel on turns every other off, even when
        // externalId matches nothing. Turning it off leaves the rest untouched.
        val updated = channelsFlow.value.toMutableList()
        val target = updated.firstOrNull { it.externalId == externalId }
        target?.localFlag = active
        if (active) {
            updated.forEach { ch -> if (ch.externalId != externalId) ch.localFlag = false }
        }
        channelsFlow.value = updated
    }

    suspend fun setMuteSpeaker(
        channel: Channel,
        muted: Boolean,
    ) = mutex.withLock {
        // Only the ids of the argument are used; the flag is set on the stored instance that
        // mutateChannel finds.
        mutateChannel(channel.externalId, channel.entityId) { it.isMuteSpeaker = muted }
    }

    suspend fun setMuteNotifications(
        channel: Channel,
        muted: Boolean,
    ) = mutex.withLock {
        mutateChannel(channel.externalId, channel.entityId) { it.isMuteNotifications = muted }
    }

    suspend fun setMuteAllSpeaker(muted: Boolean) =
        mutex.withLock {
            val updated = channelsFlow.value.toMutableList()
            updated.forEach { it.isMuteSpeaker = muted }
            sortAndPublish(updated)
        }

    suspend fun setMuteAllNotifications(muted: Boolean) =
        mutex.withLock {
            val updated = channelsFlow.value.toMutableList()
            updated.forEach { it.isMuteNotifications = muted }
            sortAndPublish(updated)
        }

    suspend fun setPinned(
        channel: Channel,
        pinned: Boolean,
    ) = mutex.withLock {
        mutateChannel(channel.externalId, channel.entityId) { it.isPinned = pinned }
    }

    /**
     * Merge channels from the API with locally-persisted state (mutes, pins, selection).
     *
     * - On first run (not initialized): all local-only flags are defaulted to false.
     * - On subsequent runs: user-owned flags are preserved per externalId, falling back to entityId.
     *
     * Returns true if the store transitioned from uninitialized to initialized.
     */
    suspend fun mergeApiChannels(apiChannels: List<Channel>): Boolean =
        mutex.withLock {
            // Read before markInitialized so the return value reflects the state on entry.
            val wasInitialized = isInitialized
            if (!wasInitialized) {
                // First run: any saved flags are ignored and reset to false, then the first-run
                // marker is written.
                apiChannels.forEach { ch ->
                    ch.isMuteSpeaker = false
                    ch.isMuteNotifications = false
                    ch.isPinned = false
                    ch.isSelected = false
                }
                markInitialized()
            } else {
                val persisted = loadPersisted()
                // On duplicate keys associateBy keeps the last entry. A channel with a null
                // externalId skips the first map and matches only by entityId.
                val persistedByExtId = persisted.associateBy { it.externalId }
                val persistedByEntityId = persisted.associateBy { it.entityId }
                apiChannels.forEach { ch ->
                    val local = ch.externalId?.let { persistedByExtId[it] } ?: persistedByEntityId[ch.entityId]
                    // Channels with no saved counterpart keep the flags they arrived with from the
                    // API.
                    if (local != null) {
                        ch.isMuteSpeaker = local.isMuteSpeaker
                        ch.isMuteNotifications = local.isMuteNotifications
                        ch.isPinned = local.isPinned
                        ch.isSelected = local.isSelected
                    }
                }
            }
            // The API list replaces the in-memory list whole, so channels missing from apiChannels
            // are dropped.
            sortAndPublish(apiChannels)
            !wasInitialized
        }

    fun clearAll() {
        // Clears every key in these preferences, including the first-run marker and the selection,
        // so the next mergeApiChannels acts as a first run.
        sharedPreferences.edit { clear() }
        channelsFlow.value = emptyList()
    }

    private fun markInitialized() {
        sharedPreferences.edit { putBoolean(KEY_INITIALIZED, true) }
    }

    private fun mutateChannel(
        externalId: String?,
        entityId: Long,
        mutation: (Channel) -> Unit,
    ) {
        val updated = channelsFlow.value.toMutableList()
        // Same lookup order as updateLastMessage: externalId first when it is non-null, then
        // entityId.
        val target =
            updated.firstOrNull { externalId != null && it.externalId == externalId }
                ?: updated.firstOrNull { hasEntityId(entityId, it) }
        if (target != null) {
            mutation(target)
            sortAndPublish(updated)
        } else {
            sortAndPublish(updated)
        }
    }

    /**
     * Under descending order true sorts above false, and a null time compares lowest, so channels
     * without a message fall to the end of their group. Example: pinned A at time 5, unpinned B at
     * 9 and unpinned C with no message give A, B, C.
     */
    private fun sortAndPublish(channels: List<Channel>) {
        // Pinned channels (isPinned=true) come FIRST. Within each group, most recently
        // active first (latestMessage.time desc).
        val sorted =
            channels.sortedWith(
                compareByDescending<Channel> { it.isPinned }.thenByDescending { it.latestMessage?.getTime() },
            )
        // The list is saved before it is published. A failed save is only logged, and the flow is
        // still updated.
        persistChannels(sorted)
        channelsFlow.value = sorted
    }

    private fun persistChannels(channels: List<Channel>) {
        try {
            val json = gson.toJson(channels)
            sharedPreferences.edit { putString(KEY_CHANNELS, json) }
        } catch (e: Exception) {
            Log.debugLog("ChannelsStore", "Failed to persist channels: ${e.message}")
        }
    }

    private fun loadPersisted(): List<Channel> {
        // A missing key, a JSON null or a parse failure all give an empty list, and then
        // mergeApiChannels leaves the API flags unchanged.
        val raw = sharedPreferences.getString(KEY_CHANNELS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<Channel>>() {}.type
            gson.fromJson<List<Channel>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            Log.debugLog("ChannelsStore", "Failed to load persisted channels: ${e.message}")
            emptyList()
        }
    }
}
