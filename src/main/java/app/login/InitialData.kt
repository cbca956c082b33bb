/*
 * Prefilled login fields, each defaulting to an empty string.
 */
package app.login

data class InitialData(
    val username: String = "",
    val password: String = "",
    val serverUrl: String = "",
) {
    /**
     * True when any field is non-empty, so an all-default instance gives false.
     */
    fun hasAnyValue(): Boolean {
        return username.isNotEmpty()
                || password.isNotEmpty()
                || serverUrl.isNotEmpty()
    }
}
