/*
 * Event carrying a contact id and its new muted state.
 */
package app.interaction

data class ContactMuteStateChangedEvent(val contactId: String, val isMuted: Boolean)
