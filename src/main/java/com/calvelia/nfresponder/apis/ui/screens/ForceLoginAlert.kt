/*
 * Shows a modal alert asking whether to force a login and reports the user's choice through a
 * FuturePromise. The positive button resolves it with true. The negative button and cancelling the
 * dialog both resolve it with false. The caller learns the outcome only through that promise.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.AlertDialog
import android.content.DialogInterface
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import util2.StringResolver

private fun onCancelLoginClicked(promise: FuturePromise<Boolean>, dialog: DialogInterface?, which: Int) {
    dialog?.dismiss()
    promise.resolve(false)
}

/**
 * No dismiss call is needed here, because this listener only runs once the dialog is already being
 * cancelled.
 */
private fun onAlertCancelled(promise: FuturePromise<Boolean>, dialog: DialogInterface?) {
    promise.resolve(false)
}

internal fun showForceLoginAlert(activity: LoginActivity, message: String, promise: FuturePromise<Boolean>){
    AlertDialog.Builder(activity)
        .setTitle(StringResolver.resolve(activity, R.string.loginNotice))
        .setMessage(
            message
        )
        .setPositiveButton(StringResolver.resolve(activity, R.string.forceLogin)) { dialog, which -> onForceLoginClicked(promise, dialog, which)}
        .setNegativeButton(StringResolver.resolve(activity, android.R.string.cancel)) { dialog, which -> onCancelLoginClicked(promise, dialog, which) }
        .setOnCancelListener { dialog->onAlertCancelled(promise, dialog) }
        .create().also{
            // Touches outside the dialog don't cancel it, so the promise is settled only by a
            // button or by a cancel such as back.
            alert->alert.setCanceledOnTouchOutside(false)
        }.also{
            alert->alert.show()
        }
}

private fun onForceLoginClicked(promise: FuturePromise<Boolean>, dialog: DialogInterface?, which: Int) {
    dialog?.dismiss()
    promise.resolve(true)
}
