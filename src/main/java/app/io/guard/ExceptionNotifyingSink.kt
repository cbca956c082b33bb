/*
 * Wraps a sink so IOExceptions from write, flush or close go to a callback, not the caller.
 */
package app.io.guard

import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import java.io.IOException

class ExceptionNotifyingSink(
  delegate: Sink,
  private val onException: (IOException) -> Unit,
) : ForwardingSink(delegate) {
  /**
   * Once set it is never cleared.
   */
  private var failed = false

  override fun close() {
    try {
      super.close()
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }

  override fun flush() {
    try {
      super.flush()
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }

  override fun write(
    source: Buffer,
    byteCount: Long,
  ) {
    // Later writes drop the bytes from source so the caller's buffer still empties.
    if (failed) {
      source.skip(byteCount)
      return
    }

    try {
      super.write(source, byteCount)
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }
}
