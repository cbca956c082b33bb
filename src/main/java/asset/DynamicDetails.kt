/*
 * Holds one key/value pair with a numeric type, which Gson reads from Type, Key and Value, with
 * value equality.
 */
package asset

import com.google.gson.annotations.SerializedName

/**
 * Represents dynamic field details
 */
internal class DynamicDetails(
    @SerializedName("Type")
    val type: Int = -1,

    @SerializedName("Key")
    val key: String,

    @SerializedName("Value")
    val value: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DynamicDetails) return false
        if (type != other.type) return false
        if (key != other.key) return false
        if (value != other.value) return false
        return true
    }

    /**
     * A null value adds 0. For example, type 2, key "a" (hash 97) and a null value give 31 * (31 *
     * 2 + 97) = 4929.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DynamicDetails(type=$type, key=$key, value=$value)"
    }
}
