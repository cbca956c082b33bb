/*
 * Reacts to the boot-completed and own-package-replaced broadcasts by consulting the permission
 * profile and setup state, then asking the shared LifeCycleShell to run the BOOT sequence; other
 * actions are only logged.
 */
package com.calvelia.nfresponder.apis.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import logging.Logger

/**
 * Broadcast receiver that starts the boot sequence after a device boot
 * or app package update.
 */
class BootEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Logger.log("onReceive: ${intent?.action}")
        // A null intent or any other action matches no branch, so nothing runs beyond the log
        // line.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // isSetupComplete is checked only when setToForegroundAfterBoot returns false.
                val foregroundAfterBoot = PermissionProfileResolver(context).setToForegroundAfterBoot()
                if (foregroundAfterBoot){
                    startBootSequence(context)
                } else if (LifeCycleShell.isSetupComplete(context)) {
                    startBootSequence(context)
                }else{
                    startBootSequence(context)
                }
            }
        }
    }

    private fun startBootSequence(context: Context) {
        // Runs the BOOT sequence on the instance returned by getShell, passing the receiver's
        // context.
        LifeCycleShell.getShell().runSequenceWithParams(context, SequenceType.BOOT)
    }

    companion object
}
