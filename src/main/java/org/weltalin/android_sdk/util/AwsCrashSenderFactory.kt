/*
 * Lets ACRA obtain a report sender: every create call returns a new AwsCrashSender, and enabled
 * returns true for any configuration.
 */
package org.weltalin.android_sdk.util

import android.content.Context
import org.acra.config.CoreConfiguration
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderFactory

class AwsCrashSenderFactory : ReportSenderFactory {
    override fun create(context: Context, config: CoreConfiguration): ReportSender {
        return AwsCrashSender()
    }

    override fun enabled(config: CoreConfiguration): Boolean = true
}
