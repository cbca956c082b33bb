/*
 * Holds the loading state of a full policy: not yet determined, pending, absent, or a valid
 * PolicyFullItem. It also converts that state to and from JSON. toJson writes a nested object
 * under the FullPolicy key of the caller's JSONObject, storing a Valid item as a Gson string, and
 * fromJson reads that layout back.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.Gson
import org.json.JSONObject

sealed class FullPolicy {
    companion object {
        private const val PROP_FULL_POLICY = "FullPolicy"
        private const val PROP_TYPE = "type"
        private const val PROP_VALUE = "value"
        private const val PROP_VALUE_NONE = "None"
        private const val PROP_VALUE_VALID = "Valid"
        private const val PROP_VALUE_UNKNOWN = "Unknown"
        private const val PROP_VALUE_PENDING = "Pending"
        private const val PROP_VALUE_UNDEFINED= "Undefined"

        /**
         * A missing FullPolicy key gives None. Any type other than Valid or None, including
         * Unknown, gives Unknown, so Pending is never restored from JSON.
         */
        fun fromJson(jsonObject: JSONObject): FullPolicy {
            return if (jsonObject.has(PROP_FULL_POLICY)) {
                val fullPolicyJson = jsonObject.getJSONObject(PROP_FULL_POLICY)
                when (fullPolicyJson.get(PROP_TYPE)) {
                    PROP_VALUE_VALID -> {
                        // The value is read as a string because toJson stores Gson's text output
                        // rather than a nested object.
                        Valid(Gson().fromJson(fullPolicyJson.getString(PROP_VALUE),
                            PolicyFullItem::class.java))
                    }
                    PROP_VALUE_NONE -> {
                        None
                    }
                    else -> {
                        Unknown
                    }
                }
            } else {
                None
            }
        }
    }

    object Unknown: FullPolicy()

    object Pending: FullPolicy()

    object None: FullPolicy()

    // Two Valid policies are equal when their policy items share the same id
    override fun equals(other: Any?): Boolean {
        return other === this || this is Valid && other is Valid && other.policyItem.id == policyItem.id
    }

    /**
     * Hashing by class keeps equal Valid instances in the same bucket, since their equality
     * depends only on the item id.
     */
    override fun hashCode() = this::class.java.hashCode()

    class Valid(
        val policyItem: PolicyFullItem
    ): FullPolicy()

    fun toJson(jsonObject: JSONObject) {
        val json = JSONObject()
        when (this) {
            is None -> {
                json.put(PROP_TYPE, PROP_VALUE_NONE)
            }
            is Valid -> {
                json.put(PROP_TYPE, PROP_VALUE_VALID)
                json.put(PROP_VALUE, Gson().toJson(policyItem))
            }
            else -> {
                // Pending also falls here, so it is saved as Unknown.
                json.put(PROP_TYPE, PROP_VALUE_UNKNOWN)
            }
        }
        jsonObject.put(PROP_FULL_POLICY, json)
    }

    /**
     * A Valid wrapper whose item fails isValid is treated the same as having no policy.
     */
    val asNullOrPolicy: PolicyFullItem?
        get() = if (this is Valid && policyItem.isValid) {
            policyItem
        } else {
            null
        }

    override fun toString(): String = when (this) {
        is Unknown -> PROP_VALUE_UNKNOWN
        is Pending -> PROP_VALUE_PENDING
        is Valid -> policyItem.policyDetails.name ?: PROP_VALUE_UNDEFINED
        is None -> PROP_VALUE_NONE
    }

    /**
     * Unlike toString, a Valid item with a null name gives the text "null" here.
     */
    val debugName: String
        get() = when (this) {
            Unknown -> "Not determined yet"
            Pending -> "Not loaded yet"
            is Valid -> policyItem.policyDetails.name.toString()
            None -> "No policy"
        }
}
