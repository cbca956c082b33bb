/*
 * Lists the outcomes of a log upload, each with a short message for display.
 */
package org.weltalin.android_sdk.util

enum class LogUploadStatus(val msg: String) {
    UploadSuccess("Logs uploaded!"),
    UploadFailed("Log upload failed!"),
    NothingToUpload("No logs to upload!"),
    UploadStarted("Uploading logs...")
}
