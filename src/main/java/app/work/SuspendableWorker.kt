/*
 * Declares two suspending operations, runCycle and shutdown, for implementers.
 */
package app.work

interface SuspendableWorker {
  suspend fun runCycle()
  suspend fun shutdown()
}
