package app.turn.config

/**
 * One TURN server from the org configuration: its address ("host:port", with or without a
 * "turn:" scheme) and credentials.
 */
data class IceServerEntry(
    val url: String,
    val username: String,
    val password: String,
)
