package logging

/**
 * Logs caught exceptions with their stack traces.
 */
object ErrorLogger {
    @JvmStatic
    fun logException(throwable: Throwable) = Logger.exception(throwable)
}
