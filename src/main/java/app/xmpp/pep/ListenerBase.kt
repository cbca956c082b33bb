package app.xmpp.pep

/**
 * Common type of the listeners a SynchManager keeps; each manager hands its updates to the listeners
 * of its own kind (LocationListener2, PresenceListener2).
 */
interface ListenerBase
