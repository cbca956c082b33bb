/*
 * Wraps a list of video upload records as a flow that emits them in order.
 */
package org.weltalin.android_sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import org.weltalin.android_sdk.db.VideoUpload

private class VideoUploadListToFlow() {
    suspend operator fun invoke(list: List<VideoUpload>): Flow<VideoUpload> = list.asFlow()
}
