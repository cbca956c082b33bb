/*
 * Fetches incident details from the Query3 endpoints and keeps up to five recent results in an LRU
 * cache keyed by incident id. fetchIncident builds the request URL through Query3Request, parses
 * the first IncidentQueryResponses object into a MissionDetails shared across profiles, and stores
 * the raw body per profile in a CacheItem. getCachedData answers from that cache while entries are
 * fresh and otherwise forces a reload. Per-incident lock objects serialise cache work for one
 * incident, and a change listener, registered on the first fetch, evicts an incident's entry when
 * a change is reported for it.
 */
package com.calvelia.nfresponder.apis.model.mission

import android.util.LruCache
import androidx.annotation.WorkerThread
import cache.putIfNotNull
import app.json2.JsonParser2
import app.mission.MissionDetails
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.time2.TimeUtil
import java.util.EnumMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Helper-class around the Query3-API. Handles sending the correct requests to the API and handles (and caches) the
 * response.
 */
class Query3CachedFetcher {
    companion object {
        private val instanceLazy = lazy { createInstance() }
        val instance: Query3CachedFetcher get() = instanceLazy.value

        private fun createInstance(): Query3CachedFetcher {
            return Query3CachedFetcher()
        }

        /**
         * Unregisters the listener and clears the flag so the next fetch registers it again, then
         * empties the cache.
         */
        fun reset() {
            IncidentChangeRegistrar.unregister(instance.changeListener)
            instance.listenerRegistered.set(false)
            instance.cache.evictAll()
        }
    }

    // region object variables
    private val cache = LruCache<Long, CacheItem>(5)
    /**
     * One lock object per incident id, added on demand and never removed here, so every caller for
     * the same id synchronises on the same instance.
     */
    private val incidentLocks = ConcurrentHashMap<Long, IncidentLock>()
    /**
     * Set by compareAndSet so that concurrent first fetches register the listener only once.
     */
    private val listenerRegistered = AtomicBoolean(false)
    private val changeListener = IncidentChangeListener()
    // endregion

    private fun registerListener() {
        if (listenerRegistered.compareAndSet(false, true)) {
            IncidentChangeRegistrar.register(changeListener)
        }
    }

    private fun removeCacheEntry(incidentId: Long) {
        cache.remove(incidentId)
    }

    /**
     * putIfAbsent returns null when this call inserted the new lock, so the map is read again to
     * return the instance actually stored; an existing lock is returned directly.
     */
    private fun lockFor(incidentId: Long): IncidentLock {
        return incidentLocks.putIfAbsent(incidentId, IncidentLock())
            ?: incidentLocks.get(incidentId)
            ?: IncidentLock()
    }

    /**
     * Must run off the main thread because a cache miss makes a blocking network request. Returns
     * the cached details on a hit, freshly parsed details on a successful response, and null on an
     * unsuccessful one.
     */
    @WorkerThread
    fun fetchIncident(
        incidentId: Long,
        profile: SettingType = SettingType.PUSH,
        forceLoad: Boolean = false,
    ): MissionDetails? {
        registerListener()
        synchronized(lockFor(incidentId)) {
            val log = mutableListOf<String>()
            if (forceLoad) {
                // Force-loading just invalidates the cache before fetching.
                log.add("Force-Invalidating")
                removeCacheEntry(incidentId)
            }
            val cacheItem = cache[incidentId]
            // PUSH and ACTIVE_MEMBERS accept any valid cached item, even one filled by another
            // profile; RESPONDER also needs a non-empty raw body stored under its own profile.
            val usingCache = when (profile) {
                SettingType.PUSH, SettingType.ACTIVE_MEMBERS -> {
                    cacheItem?.obj?.isValid() == true
                }
                SettingType.RESPONDER -> {
                    cacheItem?.obj?.isValid() == true
                            && !cacheItem?.getData(profile).isNullOrEmpty()
                }
            }
            if (usingCache) {
                log.add("Cache-hit")
                return cacheItem!!.obj
            } else {
                val response = ApiClient().get(Query3Request(incidentId, profile).toUrl())
                val dataJson = JsonParser2(response.body())
                    .getArrayParser("IncidentQueryResponses")
                    .getJsonObject(0)

                return if (response.isSuccessful) {
                    // An existing item is reused so its MissionDetails is updated in place and
                    // bodies stored for other profiles are kept; putData also resets the item's
                    // age.
                    val cacheItem = cacheItem ?: CacheItem(MissionDetails())
                    val details = cacheItem.obj.parse(dataJson)
                    cacheItem.putData(profile, response.data)
                    cache.putIfNotNull(incidentId, cacheItem)
                    log.add("Cache-miss")
                    details
                } else {
                    null
                }
            }
        }
    }

    /**
     * Returns the raw response body stored for the profile. Entries older than ageThresholdMs
     * (default 60*60*1000 ms, one hour) are evicted; after eviction, or when the profile has no
     * body yet, a forced fetch runs and its stored body is read. Example: an entry last written 61
     * minutes ago is removed, refetched, and the new body returned, or null if the request fails.
     */
    fun getCachedData(incidentId: Long, profile: SettingType, ageThresholdMs: Long = 60*60*1000): String? {
        val cacheItem = synchronized(lockFor(incidentId)) {
            cache[incidentId]?.takeIf {
                // Age counts from the item's creation or its last putData.
                if (it.ageMs > ageThresholdMs) {
                    removeCacheEntry(incidentId)
                    false
                } else {
                    true
                }
            }
        }
        var cachedData: String? = cacheItem?.getData(profile)

        // Answer from the cache if the data is already there.
        if (cachedData != null) {
            return cachedData
        }

        // From here, we must make a server-request
        fetchIncident(incidentId, profile, forceLoad = true)

        return cache[incidentId]?.getData(profile)
    }

    enum class SettingType {
        /**
         * Incident details, active users, contact persons, last comment and assets
         */
        RESPONDER,

        /**
         * The incident with its last comment
         */
        PUSH,

        /**
         * The users active in the incident
         */
        ACTIVE_MEMBERS,
    }

    class Query3Request(incidentId: Long, profile: SettingType) {
        /**
         * ACTIVE_MEMBERS uses the DynamicQuery3 path; the other profiles share the Query3 path.
         */
        private val path = when (profile) {
            SettingType.ACTIVE_MEMBERS -> {
                "incident/DynamicQuery3/json/#org/#org"
            }
            else -> {
                "incident/Query3/json/#org/#org"
            }
        }

        /**
         * Each profile sends its own attribute set; values are rendered with toString, so booleans
         * become true or false and AssetCategory 1 becomes "1".
         */
        private val params = buildMap<RequestAttribute, Any> {
            when (profile) {
                SettingType.PUSH -> {
                    put(RequestAttribute.IncidentId, incidentId)
                    put(RequestAttribute.ShowLastIncidentComment, true)
                }
                SettingType.RESPONDER -> {
                    put(RequestAttribute.ShowIncidentDetails, true)
                    put(RequestAttribute.ShowActiveUsersInIncident, true)
                    put(RequestAttribute.ShowIncidentContactPersons, true)
                    put(RequestAttribute.ShowLastIncidentComment, true)
                    put(RequestAttribute.CalcDistance, false)
                    put(RequestAttribute.IncidentId, incidentId)
                    put(RequestAttribute.ShowAssets, true)
                    put(RequestAttribute.AssetCategory, 1)
                }
                SettingType.ACTIVE_MEMBERS -> {
                    put(RequestAttribute.IncidentId, incidentId)
                    put(RequestAttribute.Profile, "IncidentUsersActiveInIncident")
                }
            }
        }

        /**
         * Appends the parameters in insertion order to the API path from ServerUrlBuilder, using
         * each attribute's serverAttribute as the query key.
         */
        fun toUrl(): String {
            var uriBuilder = ServerUrlBuilder().buildApiPath(path)
            for (entry in params.entries) {
                uriBuilder = uriBuilder.appendQueryParameter(entry.key.serverAttribute, entry.value.toString())
            }
            return uriBuilder.toString()
        }
    }

    enum class RequestAttribute(val serverAttribute: String) {
        ShowIncidentDetails("ShowIncidentDetails"),
        ShowActiveUsersInIncident("ShowActiveUsersInIncident"),
        ShowIncidentContactPersons("ShowIncidentContactPersons"),
        ShowLastIncidentComment("ShowLastIncidentComment"),
        CalcDistance("CalcDistance"),
        IncidentId("IncidentId"),
        ShowAssets("ShowAssets"),
        AssetCategory("AssetCategory"),
        Profile("Profile"),
        ;
    }

    /**
     * One cached incident: the parsed details shared by all profiles plus the raw response body
     * per profile, with a timestamp set at creation and on every putData.
     */
    private data class CacheItem(val obj: MissionDetails) {
        private val dataByProfile = EnumMap<SettingType, String?>(SettingType::class.java)

        private var timeStampMs = TimeUtil.systemNowMillis()

        fun getData(profile: SettingType) = dataByProfile[profile]

        fun putData(profile: SettingType, data: String?) {
            dataByProfile[profile] = data
            this.timeStampMs = TimeUtil.systemNowMillis()
        }

        val ageMs get() = TimeUtil.elapsedSince(timeStampMs)
    }

    private class IncidentLock
    /**
     * Inner class so it can reach the fetcher's locks and cache; any reported change, whatever its
     * event type or status, evicts the incident's entry under its lock so the next fetch goes to
     * the server.
     */
    private inner class IncidentChangeListener : IncidentChangeRegistrar.OnIncidentChangeListener {
        override fun onIncidentChanged(eventType: IncidentChangeRegistrar.Event, incidentId: Long, statusId: Int) {
            synchronized(lockFor(incidentId)) {
                removeCacheEntry(incidentId)
            }
        }
    }
}
