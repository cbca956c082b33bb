/*
 * Forwards possibly null debug info to the processor from a coroutine and returns its result
 * unchanged.
 */
package app.prefs

import debuginfo.DebugInfoProcessor
import debuginfo.DebugInfoData
import result.OperationResult

class DebugInfoSubmitter(
    private val repository: DebugInfoProcessor
) {
    suspend fun submitDebugInfo(debugInfoData: DebugInfoData?): OperationResult<Unit> {
        return repository.processDebugInfo(debugInfoData)
    }
}
