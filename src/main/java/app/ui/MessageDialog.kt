/*
 * Wraps an AlertDialog with a single OK button and exposes the user's answer as a
 * FuturePromise<Boolean>. The constructors, every setter and show all pass their work to
 * JobManager.runMain, so the dialog is built and changed inside those jobs. The setters use
 * dialog?. and act only if dialog is already assigned when their job runs. Pressing OK resolves
 * the promise with true, while cancelling or a failed show cancels it. The setters and show return
 * this for chaining.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import com.calvelia.nfresponder.apis.utils.threading.JobManager

class MessageDialog {

    /**
     * One promise per dialog. okClickListener resolves it, and the cancel listener or a failed
     * show cancels it.
     */
    private val resultPromise = FuturePromise.create<Boolean>()
    private val okClickListener = DialogInterface.OnClickListener { _, _ -> resultPromise.resolve(true) }

    private var dialog: AlertDialog? = null

    constructor(context: Context, messageRes : Int) {
        JobManager.runMain {
            // Applanga.getString supplies the localized message text for the resource id.
            dialog = AlertDialog.Builder(context)
                    .setMessage(Applanga.getString(context, messageRes))
                    .create()
            attachListeners()
        }
    }

    constructor(context: Context, message: String) {
        JobManager.runMain {
            dialog = AlertDialog.Builder(context)
                    .setMessage(message)
                    .create()
            attachListeners()
        }
    }

    /**
     * Returns the same promise object on every call, so callers can obtain it before or after
     * show.
     */
    fun getResult() = resultPromise


    fun setCancelable(cancelable: Boolean): MessageDialog {
        JobManager.runMain { dialog?.setCancelable(cancelable) }
        return this
    }

    fun setDismissOnTouchOutside(dismissOnTouchOutside: Boolean): MessageDialog {
        JobManager.runMain {
            dialog?.setCanceledOnTouchOutside(dismissOnTouchOutside)
        }
        return this
    }

    fun setTitleResource(titleResource: Int): MessageDialog {
        JobManager.runMain {dialog?.setTitle(titleResource) }
        return this
    }

    fun setTitle(title: String): MessageDialog {
        JobManager.runMain { dialog?.setTitle(title) }
        return this
    }

    fun show(): MessageDialog {
        JobManager.runMain {
            // A failed show cancels the result promise.
            try { dialog?.show() } catch (ignored: Exception) { resultPromise.cancel(false) }
        }
        return this
    }

    /**
     * Relies on dialog already being assigned, which is why both constructors call it inside their
     * runMain job right after create. The button label is the literal "OK".
     */
    private fun attachListeners() {
        dialog?.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okClickListener)
        dialog?.setOnCancelListener { resultPromise.cancel(false) }
    }
}
