package shutdown

import app.shutdown.BusEvent

/**
 * Asks the shutdown subscribers whether a push notification may still be shown.
 */
class PushDisplayRule : BusEvent()
