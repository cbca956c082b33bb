/*
 * Holds one entry made of a code, a TypeData, an order, an InputType and two mutable fields, value
 * and selected. Equality and hashing cover all six properties, so entries are compared by content,
 * and typeData is compared through TypeData's own list-based equality.
 */
package app.incident

import com.calvelia.nfresponder.apis.features.reporter.model.InputType

class InfoData (
    val code: Int,
    val typeData: TypeData,
    val order: Int,
    var value: String? = null,
    var selected: TypeValue? = null,
    val inputType: InputType
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InfoData) return false

        if (code != other.code) return false
        if (typeData != other.typeData) return false
        if (order != other.order) return false
        if (value != other.value) return false
        if (selected != other.selected) return false
        if (inputType != other.inputType) return false

        return true
    }

    /**
     * Nulls in value or selected add 0. Both are var and feed the hash, so an entry used in a hash
     * set or as a map key must be taken out before either is changed.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + typeData.hashCode()
        result = 31 * result + order.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (selected?.hashCode() ?: 0)
        result = 31 * result + inputType.hashCode()
        return result
    }

    override fun toString(): String {
        return "InfoData(code=$code, typeData=$typeData, order=$order, value=$value, selected=$selected, inputType=$inputType)"
    }
}
