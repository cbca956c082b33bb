/*
 * Keeps geofence registrations in an in-memory map and stores the whole map as one Base64-encoded
 * serialized snapshot under a single preference key. register adds or replaces an entry and
 * returns a Projection whose uniqueId is the map key. findProjection and removeByType read or
 * prune the map. Changes stay in memory until save runs, and load discards unsaved ones.
 */
package com.calvelia.nfresponder.apis.features.geofence.database

import android.content.Context
import android.util.Base64
import app.secure.storage.PrefsStore
import serial.serializeToBase64
import com.calvelia.nfresponder.apis.features.geofence.model.CrossReaction
import com.calvelia.nfresponder.apis.features.geofence.util.GeoFenceEngine
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable

class GeoFenceDb(context: Context) {
    companion object {}

    private val store = PrefsStore(context)


    enum class Type {
        Entry, Exit
    }

    private data class Line(
        val policyId: String,
        val type: Type,
        val geoFenceFenceSpec: GeoFenceEngine.GeoFenceSpec,
        val reaction: CrossReaction
    ) : Serializable


    data class Projection(
        val policyId: String,
        val uniqueId: String,
        val geoFenceSpec: GeoFenceEngine.GeoFenceSpec,
        val reaction: CrossReaction
    )

    // Serializable wrapper persisted as Base64 in the preferences store
    private data class Repo(val data: HashMap<String, Line>) : Serializable

    private val lines = HashMap<String, Line>()

    /**
     * For example, policyId "p1", index 2, Exit and name "home" give "p1_2_Exit_home". The same
     * inputs always give the same key, so registering them again overwrites the earlier entry.
     */
    private fun buildKey(policyId: String, index: Int, type: Type, name: String) =
        "${policyId}_${index}_${type}_$name"

    /**
     * Uses the same key as load and save but leaves the in-memory map untouched.
     */
    fun clearPersisted() = store.put(key = "PolicyGeoFenceRepo", value = null)


    fun removeByType(type: Type): MutableList<String> {
        val list = mutableListOf<String>()
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its keys would throw ConcurrentModificationException.
        lines.keys.forEach {
            val line = lines[it]
            if (line?.type == type) {
                list += it
            }
        }
        list.forEach { lines.remove(it) }
        return list
    }

    fun findProjection(id: String): Projection? {
        val line = lines[id] ?: return null
        return Projection(line.policyId, id, line.geoFenceFenceSpec, line.reaction)
    }

    fun register(
        policyId: String,
        index: Int,
        geoFenceFenceSpec: GeoFenceEngine.GeoFenceSpec,
        reaction: CrossReaction
    ): Projection {
        // The when is exhaustive over the sealed CrossReaction, so adding a subclass requires a
        // branch here.
        val (type, key) = when (reaction) {
            is CrossReaction.EntryRule -> {
                val type = Type.Entry
                type to buildKey(policyId, index, type, reaction.name)
            }

            is CrossReaction.ExitRule -> {
                val type = Type.Exit
                type to buildKey(policyId, index, type, reaction.name)
            }
        }
        lines[key] = Line(
            policyId = policyId,
            type = type,
            geoFenceFenceSpec = geoFenceFenceSpec,
            reaction = reaction
        )
        return Projection(
            policyId = policyId,
            uniqueId = key,
            geoFenceSpec = geoFenceFenceSpec,
            reaction = reaction
        )
    }

    fun load() {
        // Clearing first makes load replace the map rather than merge into it. With no stored
        // value, the map ends up empty.
        lines.clear()
        val repository: Repo? = store
            .getString("PolicyGeoFenceRepo", null)
            ?.let {
                // Any decoding, deserialization or cast failure is swallowed and treated as if
                // nothing were stored.
                try {
                    val bytes = Base64.decode(it, Base64.DEFAULT)
                    ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as Repo
                } catch (e: Exception) {
                    null
                }
            }
        repository ?: return
        lines.putAll(repository.data)
    }

    /**
     * If serialization yields null, the put is skipped and the previously stored snapshot remains.
     * apply returns this instance for chaining.
     */
    fun save() = apply {
        store.put(
            key = "PolicyGeoFenceRepo",
            value = serializeToBase64(Repo(data = lines))
                ?: return@apply
        )
    }
}
