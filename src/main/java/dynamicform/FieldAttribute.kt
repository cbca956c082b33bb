/*
 * Holds one Gson-mapped form field attribute: name, type and value, plus the conditions attached
 * to it.
 */
package dynamicform

import com.google.gson.annotations.SerializedName

class FieldAttribute(
    @SerializedName("AttrName") private val attrName: String,
    @SerializedName("AttrType") private val attrType: String,
    @SerializedName("AttrVal") private val attrVal: String,
    @SerializedName("Conditions") val conditions: List<Condition>,
)
