/*
 * Holds an index, an Int and a result string, with equality and hashing over all three.
 */
package app.incident

class TypeValue(
    val index: Int,
    val stringRes: Int,
    val result: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypeValue) return false

        if (index != other.index) return false
        if (stringRes != other.stringRes) return false
        if (result != other.result) return false

        return true
    }

    override fun hashCode(): Int {
        // The local is named result1 because a local named result would hide the property result
        // read on the last step.
        var result1 = index.hashCode()
        result1 = 31 * result1 + stringRes.hashCode()
        result1 = 31 * result1 + result.hashCode()
        return result1
    }

    override fun toString(): String = "TypeValue(index=$index, stringRes=$stringRes, result=$result)"
}
