package app.developer

/**
 * Sent when the developer screen asks to be closed.
 */
data object DeveloperEvent
