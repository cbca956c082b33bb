/*
 * Pairs an Int with a list of TypeValue entries, defaulting to empty, and compares both in order,
 * so lists holding the same entries in another order are unequal.
 */
package app.incident

class TypeData(
    val stringRes: Int,
    val values: List<TypeValue> = emptyList()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypeData) return false

        if (stringRes != other.stringRes) return false
        if (values != other.values) return false

        return true
    }

    override fun hashCode(): Int {
        var result = stringRes.hashCode()
        result = 31 * result + values.hashCode()
        return result
    }

    override fun toString(): String = "TypeData(stringRes=$stringRes, values=$values)"
}
