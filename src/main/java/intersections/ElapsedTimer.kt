/*
 * Measures seconds elapsed since construction using the monotonic nanosecond clock.
 */
package intersections

class ElapsedTimer {
  private val startNanos = System.nanoTime()

  private fun elapsedNanos() = System.nanoTime() - startNanos
  /**
   * For example, 1_500_000_000 nanoseconds gives 1.5.
   */
  fun elapsedSeconds() = elapsedNanos() / 1_000_000_000.0
  override fun toString(): String {
    return "${elapsedSeconds()}"
  }
}
