/*
 * A suspending contract for handling optional debug info, returning an OperationResult.
 */
package debuginfo

import debuginfo.DebugInfoData
import result.OperationResult

interface DebugInfoProcessor {
    /** Process Debug Info */
    suspend fun processDebugInfo(debugInfoData: DebugInfoData?)
            : OperationResult<Unit>
}
