package app.shutdown

/**
 * A circumstance handed to the shutdown subscribers, which each decide whether it is acceptable.
 */
open class BusEvent
