/*
 * Logs a video upload flow error with its exception, prints the trace, then rethrows it; the
 * collector is ignored.
 */
package org.weltalin.android_sdk

import kotlinx.coroutines.flow.FlowCollector
import org.weltalin.android_sdk.db.VideoUpload
import org.weltalin.android_sdk.util.log

private class VideoUploadErrorHandler() {
    suspend operator fun invoke(collector: FlowCollector<VideoUpload>, e: Throwable) {
        log("Video upload error", e)
        e.printStackTrace()
        throw e
    }
}
