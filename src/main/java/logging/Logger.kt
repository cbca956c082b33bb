package logging

import com.calvelia.nfresponder.apis.utils.logcat.Log

/**
 * App-wide logging facade over the file-backed [Log]. Calls made on the object itself use
 * [DEFAULT_TAG]; [tag], [logger] and [forTag] give a [TaggedLogger] bound to the given tag.
 * log() writes at info level.
 */
object Logger {

    private const val DEFAULT_TAG = "App"

    private val defaultLogger = TaggedLogger(DEFAULT_TAG)

    fun tag(tag: String): TaggedLogger = TaggedLogger(tag)

    fun logger(tag: String): TaggedLogger = TaggedLogger(tag)

    fun forTag(tag: String): TaggedLogger = TaggedLogger(tag)

    fun log(message: String) = defaultLogger.log(message)

    fun debug(message: String) = defaultLogger.debug(message)

    fun info(message: String) = defaultLogger.info(message)

    fun warn(message: String) = defaultLogger.warn(message)

    fun warn(throwable: Throwable, message: String) = defaultLogger.warn(throwable, message)

    fun error(message: String) = defaultLogger.error(message)

    fun error(throwable: Throwable, message: String) = defaultLogger.error(throwable, message)

    fun e(message: String) = defaultLogger.error(message)

    fun logError(throwable: Throwable, message: String) = defaultLogger.error(throwable, message)

    fun exception(throwable: Throwable) = defaultLogger.exception(throwable)
}

/**
 * Writes every entry under [tag]. Entries with a throwable also log its stack trace.
 */
class TaggedLogger(val tag: String) {

    fun log(message: String) = Log.infoLog(tag, message)

    fun debug(message: String) = Log.debugLog(tag, message)

    fun info(message: String) = Log.infoLog(tag, message)

    fun warn(message: String) = Log.warningLog(tag, message)

    fun warn(throwable: Throwable, message: String) {
        Log.warningLog(tag, "$message: $throwable")
        Log.logThrowable(throwable)
    }

    fun error(message: String) = Log.errorLog(tag, message)

    fun error(throwable: Throwable, message: String) {
        Log.errorLog(tag, "$message: $throwable")
        Log.logThrowable(throwable)
    }

    fun exception(throwable: Throwable) = Log.logThrowable(throwable)
}
