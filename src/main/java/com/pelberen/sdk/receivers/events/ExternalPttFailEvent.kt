/*
 * Names the two failure kinds for external PTT: Silent and NotSelectedContact.
 */
package com.pelberen.sdk.receivers.events

enum class ExternalPttFailEvent {
    Silent, NotSelectedContact
}
