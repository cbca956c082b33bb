package streams

import java.io.InputStream

/**
 * Stream helpers for Java callers.
 */
object StreamReader {
    /** The whole stream as UTF-8 text; the stream is closed afterwards. */
    @JvmStatic
    fun readString(input: InputStream): String = input.readText()
}
