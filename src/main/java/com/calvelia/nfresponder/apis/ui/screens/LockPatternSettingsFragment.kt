package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.datastructs.AuthRetcode
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.lock.PatternLockManager
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.ui.MessageDialog
import java.lang.ref.WeakReference
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LockPatternSettingsFragment : CustomArgsFragment() {
    // Mutable fields of the class
    private var changePasswordView: View? = null
    private var lockNowView: View? = null
    /**
     * The pattern fragment gets only a WeakReference to the listener. This field holds the strong
     * reference that keeps it alive until the pattern result arrives.
     */
    private var patternListener: FragmentLauncher? = null
    // Immutable fields
    private val lockPatternManagerLazy by lazy { createLockPatternManager() }

    /**
     * The manager is fetched once, on first use, through the lazy field.
     */
    private fun getLockPatternManager(): PatternLockManager {
        return lockPatternManagerLazy
    }

    /**
     * Launches the password modification dialogue.
     * @return Returns a future promise that resolves to the new pattern hash.
     */
    private fun launchPasswordModificationDialogue() : FuturePromise<String> {
        val promise = FuturePromise.create<String>()
        // The pattern fragment is added through a fragment transaction, which must run on the main
        // thread.
        lifecycleScope.launch(Dispatchers.Main) {
            showPatternVerificationDialogue(promise)
        }
        return promise
    }

    /**
     * Binds the views.
     * @param master The master view
     */
    private fun bindViews(master: View?) {
        // Return instantly if the view doesn't exist
        if (master == null) {
            return
        }
        // Bind the change password button
        if (changePasswordView == null) {
            // The null checks attach each listener only once. bindViews runs again after lock or
            // pattern changes only to refresh button states.
            changePasswordView = master.findViewById(R.id.settingsLockPattern)
            changePasswordView?.setOnClickListener(OnChangePass())
        }
        // Check for buttons
        if (lockNowView == null) {
            lockNowView = master.findViewById(R.id.settingsLockPatternLockNow)
            lockNowView?.setOnClickListener(LockNowClickListener())
        }
        // Fix button states
        lockNowView?.let { button ->
            val patternManager = getLockPatternManager()
            // Get the context
            val context = master.context ?: return
            // Check if the pattern is configured
            button.isEnabled = patternManager.isPatternConfigured(context)
        }
    }

    /**
     * Shows the password verification dialogue and returns a promise for the reply.
     * @param ctx The context
     */
    private fun showPasswordDialogue(ctx: Context) : FuturePromise<String> {
        val result = FuturePromise.create<String>()
        // Called from the IO coroutine in PasswordProcedure, so building and showing the dialog is
        // moved onto the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            // Create listener
            val okListener = PasswordDialogConfirmListener(result)
            // Prepare the builder
            val builder = Applanga.setNegativeButton(
                Applanga.setPositiveButton(
                    Applanga.setTitle(
                        AlertDialog.Builder(ctx),
                        R.string.passwordVerification
                    ).setView(R.layout.password_prompt_dialogue),
                    android.R.string.ok, okListener
                ),
                android.R.string.cancel, PasswordDialogCancelListener(result)
            ).setOnDismissListener(PasswordDialogCancelListener(result))
                .create()
            // The listener only gets the dialog after create(), and it must get it before the OK
            // tap, because it reads the EditText from this dialog instance's inflated layout.
            okListener.setDialog(builder)
            builder.show()
        }
        return result
    }


    /**
     * Sets the spinner to running state or off-running state.
     * @param spin The state to apply
     */
    private fun setLoadingState(spin: Boolean) {
        // Called from the IO thread, so view changes are posted to main. Nothing happens once the
        // view is gone or the fragment is hidden.
        JobManager.runMain {
            val view = view ?: return@runMain
            if (isVisible) {
                view.findViewById<View>(R.id.settingsLockPatternSpinner)
                    .visibility = if (spin) View.VISIBLE else View.GONE
                // Both buttons stay disabled while the request runs, so neither can be tapped
                // again until the reply is handled.
                changePasswordView?.isEnabled = !spin
                lockNowView?.isEnabled = !spin
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(
            R.layout.lock_pattern_settings_layout,
            container, false
        ).apply {
            // Bind the views
            bindViews(this)
        }
    }

    /**
     * The click listener for when the lock now button is clicked.
     */
    private inner class LockNowClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val ctx = v.context
            val lockPatternManager = getLockPatternManager()
            if (lockPatternManager.isPatternConfigured(ctx)) {
                // The pattern state changes here, so bindViews re-evaluates whether the button
                // stays enabled.
                getLockPatternManager().unlock(ctx)
                // Refresh views
                bindViews(view)
            }
        }
    }

    /**
     * The click listener for the change password button.
     */
    inner class OnChangePass : View.OnClickListener {
        override fun onClick(v: View) {
            // PasswordProcedure waits on dialog results and calls ApiClient, so it starts on
            // Dispatchers.IO. The dialogs and toasts it shows switch back to Main themselves.
            lifecycleScope.launch(Dispatchers.IO) {
                PasswordProcedure(v.context).run()
            }
        }
    }

    /**
     * Handles password dialogue cancellations.
     * @param promise The promised promise object.
     */
    private inner class PasswordDialogCancelListener(
        private val promise: FuturePromise<String>
    ) : DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        /**
         * Cancel and dismiss both reject with an empty reason, so closing the dialog any way other
         * than OK settles the promise as rejected.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            promise.reject("")
        }

        override fun onDismiss(dialog: DialogInterface) {
            promise.reject("")
        }
    }

    /**
     * Handles password dialogue confirmations.
     * @param promise The promised promise object.
     */
    private inner class PasswordDialogConfirmListener(
        private val promise: FuturePromise<String>
    ) : DialogInterface.OnClickListener {
        private var dialog: AlertDialog? = null

        /**
         * Sets the dialog to access the result from.
         * @param dialog The dialog.
         */
        fun setDialog(dialog: AlertDialog) {
            this.dialog = dialog
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Return the result
            promise.resolve(
                this.dialog?.findViewById<EditText>(R.id.passwordPromptDialogueEditText)
                    ?.text
                    .toString()
            )
        }
    }

    /**
     * Handles the process of checking the password.
     * This method runs on the I/O thread
     * @param ctx The context to use
     */
    inner class PasswordProcedure(private val ctx: Context) : Runnable {
        private fun showToast(message: Int) {
            lifecycleScope.launch(Dispatchers.Main) {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            }
        }

        override fun run() {
            // Prepare variables
            var finalMessage = R.string.sent_successfully
            // The activity is captured up front for the logout at the end. If the fragment is
            // already detached, the procedure does nothing.
            val activity = activity ?: return
            // Only InvalidUserNameOrPassword replies use up a retry, so three wrong passwords end
            // the loop. Blank input and failed requests prompt again without counting.
            var passRetries = 3
            var loop = true
            // Request credentials from the user and check the password
            while (loop) {
                // Show dialog and wait for a promise
                val passwordPromise = showPasswordDialogue(ctx)
                // Obtain a password
                val password = passwordPromise.get("")
                // Exit immediately if the promise was canceled
                if (passwordPromise.isCancelled)
                    return
                // Check for blankness
                if (password.isBlank()) {
                    // Inform the user
                    showToast(R.string.error_invalid_password)
                    // Go for another round
                    continue
                }
                // Show spinner
                setLoadingState(true)
                // Make a request to the API
                val requestBody = JsonBuilder()
                    .putString("Password", password).toString()
                // The #org segments are passed as they are to ServerUrlBuilder.buildApiPath.
                val url = ServerUrlBuilder().buildApiPath("user/verifyPassword/json/#org/#org")
                    .toString()
                val response = ApiClient()
                    .post(url, requestBody, null, null)
                // Obtain the verification state and the error object
                val (verificationState, errorObject) = if (response.isSuccessful())
                    // Verification holds only for a successful response whose body has no "Error"
                    // key. A failed response gives (false, null), so there is no error object: the
                    // loop prompts again without using up a retry.
                    JsonParser2(response.body())
                        .let { json ->
                            Pair(
                               !json.hasValue("Error"),
                                json.getObjectParser("Error")
                            )
                        }
                else
                    Pair(false, null)
                // Hide the spinner
                setLoadingState(false)
                // Check for a password verification
                if (verificationState) {
                    // Launch password change dialogue
                    launchPasswordModificationDialogue()
                    // Exit the function
                    return
                } else {
                    // Check for an error object
                    errorObject?.let { error ->
                        // Obtain the error code
                        when(AuthRetcode.valueOf(
                            error.getInt("LoginErrorType", AuthRetcode.AllOk.value)
                        )) {
                            // A missing LoginErrorType defaults to AllOk, which is not listed and
                            // reaches the else branch. The loop ends, finalMessage stays unchanged
                            // and no logout follows.
                            AuthRetcode.UserNotAuthorized -> {
                                // Cancel loop
                                loop = false
                                // Set final message to an authentication issue
                                finalMessage = R.string.lockPatternUserAuthenticationIssueLoggingOut
                            }
                            AuthRetcode.UserLockedOut -> {
                                // Cancel loop
                                loop = false
                                // Set final message to an authentication issue
                                finalMessage = R.string.lockPatternUserAuthenticationIssueLoggingOut
                            }
                            AuthRetcode.UserNotApproved -> {
                                // Cancel loop
                                loop = false
                                // Set final message to an authentication issue
                                finalMessage = R.string.lockPatternUserAuthenticationIssueLoggingOut
                            }
                            // An incorrect password was provided
                            AuthRetcode.InvalidUserNameOrPassword -> {
                                // Decrement the number of password retries left
                                passRetries--
                                // Inform the user
                                showToast(R.string.error_incorrect_password)
                                // Check if its the last attempt
                                if (passRetries <= 0) {
                                    // Cancel loop
                                    loop =  false;
                                    // Set final message to a user error
                                    finalMessage = R.string.lockPatternSettingsFailedLoggingOut
                                }
                            }
                            AuthRetcode.PasswordExpired -> {
                                // Break the loop
                                loop = false
                                // Set final message to password expired
                                finalMessage = R.string.lockPatternSettingPasswordExpired
                            }
                            else -> {
                                // Cancel loop
                                loop = false
                            }
                        }
                    }
                }
            }
            // Check if an error code was set
            if (finalMessage != R.string.sent_successfully) {
                // Show a dialogue informing the user
                val message = finalMessage
                JobManager.runMain { MessageDialog(ctx, message).show() }
                // Logout the user
                LifeCycleShell.getShell().logout(activity, false, "Lock pattern failed")
            }
        }
    }

    /**
     * A result listener from the lock pattern fragment.
     * @param promise The promise to resolve with the pattern hash, or to reject on cancellation.
     */
    private inner class PatternResultListener(private val promise: FuturePromise<String>) :
        FragmentLauncher {
        override fun onFragmentInteraction(fragment: Fragment, type: String, arguments: Bundle?) {
            val activity = activity ?: return
            // Obtain the pattern hash
            var patternHash: String? = null
            // Check if the type is an on pattern finished message
            if (type == "OnPatternFinished" && arguments != null) {
                // Obtain the pattern hash
                patternHash = arguments.getString("CorrectPatternHash") ?: return
                // Resolve with correct pattern
                promise.resolve(patternHash)
            }
            // A cancelled pattern rejects the promise with an empty reason, the same as a
            // cancelled password dialog.
            if (type == "OnPatternCancelled")
                promise.reject("")
            // Only save an actual correct pattern
            if (patternHash != null && !patternHash.isBlank())
                // A pattern is saved only when it is non-blank, so cancellation or an empty hash
                // leaves the stored key untouched.
                getLockPatternManager().savePatternKey(activity, patternHash)
            // Refresh UI
            bindViews(view)
        }
    }

    /**
     * Shows the pattern verification dialogue.
     * @param resultObject An object from which a result is obtained after the dialogue closes.
     */
    private fun showPatternVerificationDialogue(resultObject: FuturePromise<String>) {
        // Initialize fragment
        val patternFragment = LockPatternFragment().withSetupMode(true)
        // Make pattern listener
        val patternListener = PatternResultListener(resultObject)
        // Assign finished listener
        this.patternListener = patternListener
        // Assign the listener
        patternFragment.setCustomArgs("LOCK_PATTERNS_SCREEN", WeakReference(patternListener))
        // Initialize fragment manager
        fragmentManager
            ?.beginTransaction()
            ?.add(R.id.mainContentContainer, patternFragment, "LOCK_PATTERNS_SCREEN")
            ?.addToBackStack("LOCK_PATTERNS_SCREEN")
            ?.commit()
    }

    companion object {
        private fun createLockPatternManager(): PatternLockManager  = PatternLockManager.getInstance()
    }
}
