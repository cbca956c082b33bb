/*
 * ACRA collector that adds an "sdk_logs" field to each crash report. It blocks on a read of recent
 * log rows from the SDK database and turns them into text with logsToString.
 */
package org.weltalin.android_sdk.util

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.acra.builder.ReportBuilder
import org.acra.collector.Collector
import org.acra.config.CoreConfiguration
import org.acra.data.CrashReportData
import org.weltalin.android_sdk.WeltalinSdk

class CustomACRACollector : Collector {
    override fun collect(
        context: Context,
        config: CoreConfiguration,
        reportBuilder: ReportBuilder,
        crashReportData: CrashReportData,
    ) {
        // runBlocking makes collect wait for the read, so the field is set before collect returns.
        crashReportData.put(
            "sdk_logs",
            runBlocking {
                // Attach the most recent 100 SDK log entries
                val db = WeltalinSdk.getDb(context)
                val count = db.logsDao().getCount()
                // The start is count minus 100. For example, 250 rows give a start of 150, so the
                // window ends at the last row.
                val data = db.logsDao().getSome(count - 100, 100)

                logsToString(data)
            }
        )
    }
}
