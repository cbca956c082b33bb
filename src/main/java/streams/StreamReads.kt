package streams

import java.io.InputStream

/** The whole remaining content of the stream as UTF-8 text; the stream is closed afterwards. */
fun InputStream.readText(): String = bufferedReader(Charsets.UTF_8).use { it.readText() }
