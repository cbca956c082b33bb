package org.weltalin.android_sdk.util

import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.acra.data.CrashReportData
import org.acra.sender.ReportSender

class AwsCrashSender : ReportSender {
    override fun send(context: Context, errorContent: CrashReportData) {
        errorContent.toJSON()
        // Upload runs on GlobalScope, so send returns before the upload finishes.
        GlobalScope.launch {
            uploadAcraCrashReport(context, errorContent)
        }
    }
}
