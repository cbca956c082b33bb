package org.weltalin.android_sdk.util

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.acra.data.CrashReportData
import org.acra.sender.ReportSender

class AwsCrashSender : ReportSender {
    override fun send(context: Context, errorContent: CrashReportData) {
        errorContent.toJSON()
        // Upload runs blocking, so send returns only after the upload finishes.
        runBlocking {
            uploadAcraCrashReport(context, errorContent)
        }
    }
}
