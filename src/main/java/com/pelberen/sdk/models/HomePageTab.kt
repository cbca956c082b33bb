/*
 * Five home page tabs, in order PTT, Recent, Contacts, Map, Incident.
 */
package com.pelberen.sdk.models

enum class HomePageTab {
    PTT,
    Recent,
    Contacts,
    Map,
    Incident,
}
