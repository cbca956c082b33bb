/*
 * Wraps typed contact person request items, which are serialized under ContactPersonRequestItems
 * and default to an empty list.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class ContactPersonsSection(
    @SerializedName("ContactPersonRequestItems")
    val contactPersonRequestItems: List<ContactPersonRequestItem> = listOf()
) {
    companion object {
        /**
         * empty always returns this one shared instance, which is built from the default empty
         * list.
         */
        private val EMPTY = ContactPersonsSection()
        val empty : ContactPersonsSection
            get() = EMPTY
    }
}
