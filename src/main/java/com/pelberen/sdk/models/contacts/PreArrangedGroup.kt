package com.pelberen.sdk.models.contacts

/**
 * A group whose members are set by the organization. Runs after Group's init, replacing the
 * default ContactType.none.
 */
open class PreArrangedGroup : Group() {
    init {
        type = ContactType.preArranged
    }
}
