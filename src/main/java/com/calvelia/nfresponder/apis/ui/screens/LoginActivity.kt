/*
 * Runs the sign-in screen: it validates the typed credentials, authenticates on a background
 * coroutine, and then walks the user through any follow-up step the server's return code calls
 * for, such as an expired password, a two-phase code, a login already active elsewhere, or a
 * forgotten password. Background work waits on FuturePromise objects, and each one is resolved by
 * a dialog or fragment that is built on the main thread. A shared overlay counter shows the
 * overlay container while popup fragments such as the code entry or change-password screen are
 * alive. After a successful login it loads configuration and dashboard buttons, then moves on to
 * the EULA or permissions screen and finishes itself.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import zs.AppVersionInfo
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.login.presentation.old.LoginViewModel
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.authentication.ForgotPasswordOtpResult
import com.calvelia.nfresponder.apis.model.configuration.datastructs.AuthRetcode
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.authentication.OtpFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation.DashboardViewModel
import com.calvelia.nfresponder.apis.utils.logcat.LogCatCollector
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.ui.MessageDialog
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.EnumSet
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import app.dimens.ActivityHelper
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.localization.LocalizedStrings
import app.secure.storage.PreferenceStore
import util.StringHelper

class LoginActivity : AppCompatActivity() {
    /**
     * Looks up every login view once, right after the layout is set, and gives the inputs and
     * buttons their localized hints and labels at that moment.
     */
    private class LoginViewHolder(activity: Activity) {
        val usernameEdit: EditText = activity.findViewById<EditText>(R.id.username).apply { this.hint = LocalizedStrings.getString(this.context, R.string.prompt_username) }
        val passwordEdit: EditText = activity.findViewById<EditText>(R.id.password).apply { this.hint = LocalizedStrings.getString(this.context, R.string.prompt_password) }
        val serverIdEdit: EditText = activity.findViewById<EditText>(R.id.customRegionEdit).apply { this.hint = LocalizedStrings.getString(this.context, R.string.serverId) }

        val customRegionContainer: LinearLayout = activity.findViewById(R.id.customRegionEditContainer)
        val loginControlsContainer: ViewGroup = activity.findViewById(R.id.loginControlsContainer)
        val progressBar: ProgressBar = activity.findViewById(R.id.login_progress)

        val forgotPasswordButton: Button = activity.findViewById<Button>(R.id.loginActivityForgotPasswordButton)
            .apply { this.text = LocalizedStrings.getString(this.context, R.string.action_forgot_password) }

        val signInButton: Button = activity.findViewById<Button>(R.id.login_send_button)
            .apply { this.text = LocalizedStrings.getString(this.context, R.string.action_sign_in) }

        val advancedButton: Button = activity.findViewById<Button>(R.id.login_advanced)
            .apply { this.text = LocalizedStrings.getString(this.context, R.string.advanced) }

        val sendLogButton: Button = activity.findViewById<Button>(R.id.loginSendLog)
            .apply { this.text = LocalizedStrings.getString(this.context, R.string.sendLogReport) }

        val overlayContainer: View = activity.findViewById(R.id.loginOverlayContainer)
    }

    /**
     * Stays null until onCreate builds it, so every call made through it with ?. before then does
     * nothing and yields null.
     */
    internal var authentication: Authentication? = null
    private var viewHolder: LoginViewHolder? = null
    /**
     * Set by compareAndSet in attemptLogin, so only one login procedure runs at a time, and
     * cleared once that procedure returns or validation fails.
     */
    private val loginInProgress = AtomicBoolean(false)
    private val dashboardViewModel: DashboardViewModel by lazy { createDashboardViewModel() }
    private val loginViewModel: LoginViewModel by lazy { createLoginViewModel() }
    /**
     * Handed to the change-password fragment through a weak reference, so this field is what keeps
     * the listener alive for as long as the activity lives.
     */
    internal val fragmentListener: FragmentLauncher = SuccessFragmentListener()
    /**
     * Read from the starting intent in onCreate and attached to whichever intent
     * navigateAfterLogin starts.
     */
    private var launchBundle: Bundle? = null

    companion object

    private fun showLoginError() {
        // Dialogs must be built on the main thread, but this is called from the IO coroutine that
        // runs the login procedure.
        lifecycleScope.launch(Dispatchers.Main) {
            MessageDialog(this@LoginActivity, R.string.loginError).show()
        }
    }

    /**
     * Picks a dialog or field error from the auth error code and returns a promise the caller can
     * wait on. The server's message is used where the code offers no fixed text. With a null auth
     * the code is null, so the else branch shows the connection-error text.
     */
    internal fun handleAuthFailure(auth: ServerDetails.Auth?): FuturePromise<Boolean> {
        val message = auth?.errorMessage ?: LocalizedStrings.getString(this, R.string.connectionError).orEmpty()
        return when (auth?.errorCode) {
            AuthRetcode.InvalidUserNameOrPassword -> showWrongPasswordDialog(message)
            AuthRetcode.UserNotAuthorized -> showUnauthorisedDialog(LocalizedStrings.getString(this, R.string.user_unauthorised).orEmpty())
            AuthRetcode.UserLockedOut -> showUnauthorisedDialog(LocalizedStrings.getString(this, R.string.user_blocked).orEmpty())
            AuthRetcode.PasswordExpired -> showPasswordExpiredDialog(LocalizedStrings.getString(this, R.string.password_expired).orEmpty())
            AuthRetcode.UserNotApproved -> showUnauthorisedDialog(LocalizedStrings.getString(this, R.string.user_not_approved).orEmpty())
            AuthRetcode.ResetKeyExpired -> showErrorDialog(LocalizedStrings.getString(this, R.string.otp_expired).orEmpty())
            AuthRetcode.ResetKeyInvalid -> showErrorDialog(LocalizedStrings.getString(this, R.string.resetKeyInvalid).orEmpty())
            AuthRetcode.TwoPhaseAuthRequiredButNotPossible -> {
                showErrorDialog(LocalizedStrings.getString(this, R.string.twoPhaseAuthNotPossibleMessage).orEmpty())
            }

            else -> {
                // A failure whose HTTP exception is an IOException is reported as a connection
                // error rather than with the server message.
                val error = (auth?.httpRetcode?.exception as? IOException) != null
                showErrorDialog(if (error) LocalizedStrings.getString(this, R.string.connectionError).orEmpty() else message)
            }
        }
    }

    private fun clearFieldErrors() {
        viewHolder!!.usernameEdit.error = null
        viewHolder!!.passwordEdit.error = null
    }

    private fun attemptLogin() {
        // A second tap while a login is running is ignored, because compareAndSet fails while the
        // flag is still true.
        if (loginInProgress.compareAndSet(false, true) == false) {
            return // Already in progress
        }

        clearFieldErrors()

        // Store values at the time of the login attempt.
        val userName = viewHolder!!.usernameEdit.text.toString().trim()
        // Both values are trimmed, so an entry of only spaces counts as empty.
        val password = viewHolder!!.passwordEdit.text.toString().trim()

        var cancel = false
        var focusView: View? = null

        // Only the first missing field is flagged: an empty username hides any password error
        // until the username is filled in.
        if (userName.isEmpty()) {
            viewHolder!!.usernameEdit.error = LocalizedStrings.getString(this, R.string.error_field_required)
            focusView = viewHolder!!.usernameEdit
            cancel = true
        } else if (password.isEmpty()) {
            viewHolder!!.passwordEdit.error = LocalizedStrings.getString(this, R.string.error_invalid_password)
            focusView = viewHolder!!.passwordEdit
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()

            // Draws attention to the faulty field by shrinking it from double size to normal size
            // over 200 ms.
            val animation: Animation = ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f)
            animation.interpolator = AccelerateDecelerateInterpolator()
            animation.duration = 200
            animation.setBackgroundColor(Color.RED)
            focusView?.startAnimation(animation)
            // The flag is released here because no background procedure was started to release it
            // later.
            loginInProgress.set(false)
        } else {
            // Change server.
            applyServerUrl()

            // Authentication blocks on network and on dialog promises, so it runs off the main
            // thread, and the in-progress flag is cleared only after the whole procedure has
            // finished.
            lifecycleScope.launch(Dispatchers.IO) {
                // perform the user login attempt.
                LoginProcedure(userName, password).run()
                loginInProgress.set(false)
            }
        }

    }

    /**
     * Runs on a background thread and blocks on dialogs that are resolved on the main thread. The
     * order is authenticate, handle any failure or two-phase step, confirm a forced login if
     * needed, then log in.
     */
    private inner class LoginProcedure(val userName: String, val password: String) : Runnable {
        /**
         * Asks whether to take over a session that is already active. OK resolves true, while
         * Cancel or dismissing the dialog resolves false, so the waiting thread always gets an
         * answer.
         */
        private fun forceLoginAlert(serverMessage: String?): Future<Boolean> {
            val message = StringHelper.orDefault(serverMessage, LocalizedStrings.getString(this@LoginActivity, R.string.error_force_login_message))
            val result = FuturePromise.create<Boolean>()

            lifecycleScope.launch(Dispatchers.Main) {
                AlertDialog.Builder(this@LoginActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        result.resolve(true)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        result.resolve(false)
                    }
                    .setOnCancelListener {
                        result.resolve(false)
                    }.show()
            }

            return result
        }

        /**
         * The loading state is switched through the main thread around each blocking server call,
         * so the spinner covers only the network wait and not the dialogs.
         */
        override fun run() {
            setLoadingStateOnMain(true)
            var auth = authentication?.authenticate(userName, password)
            setLoadingStateOnMain(false)

            // A null auth (no authentication object, or a null result) is handled the same way as
            // an unsuccessful one.
            if (auth == null || !auth.isSuccess) {
                // For an expired password the user is offered a reset, and the reset runs on its
                // own coroutine. The login itself always stops here.
                if (auth?.errorCode == AuthRetcode.PasswordExpired) {
                    if (handleAuthFailure(auth).get(false)) {
                        ResetExpiredPassword(userName, password).run()
                    }
                    auth = null
                } else if (auth?.errorCode == AuthRetcode.TwoPhaseAuthRequired) {
                    // A successful code entry replaces auth with the verified result and the flow
                    // goes on to the login step. A cancelled or failed entry yields null and ends
                    // the procedure.
                    auth = performTwoPhaseOtp(userName, password, auth)
                } else {
                    // For any code other than TwoPhaseAuthRequiredButNotPossible the failure is
                    // shown once without waiting. For that code the dialog is shown and awaited
                    // first, and shown a second time only if the wait yields false.
                    if (auth?.errorCode != AuthRetcode.TwoPhaseAuthRequiredButNotPossible || !handleAuthFailure(auth).get(false)) {
                        handleAuthFailure(auth)
                    }
                    auth = null
                }

                if (auth == null) {
                    return
                }
            }

            var doLogin: Boolean
            // If the server reports the user as already logged in, the user must confirm.
            // Declining returns quietly, while an exception leaves doLogin false, which ends in
            // the generic login error.
            if (auth.isLoggedIn) {
                doLogin = false
                try {
                    doLogin = forceLoginAlert(auth.httpRetcode.message).get()

                    if (!doLogin) {
                        return
                    }
                } catch (ignored: Exception) {
                }
            }
            else {
                doLogin = true
            }

            var loginResult = false
            if (doLogin) {
                setLoadingStateOnMain(true)
                val loginRetcode = authentication?.doLogin(auth)
                loginResult = loginRetcode?.isSuccess ?: false
                setLoadingStateOnMain(false)
            }

            if (loginResult) {
                // The spinner is left on for good, since navigateAfterLogin turns it off only
                // after the next activity has been started.
                setLoadingStateOnMain(true)

                lifecycleScope.launch(Dispatchers.Main) {
                    onSuccessfulLogin()
                }
            } else {
                showLoginError()
            }
        }
    }

    /**
     * Hides part of a contact value for the code hint, and dashes are never replaced. For SMS
     * every character except the last four is masked, so "12-34-5678" becomes "**-**-5678". For
     * email only the characters from index 2 up to just before "@" are masked.
     */
    private fun maskValue(media: ServerDetails.OtpMedia, value: String): String {
        val mask = when (media) {
            // A value of four characters or fewer gives an empty range, so nothing is masked.
            ServerDetails.OtpMedia.SMS -> 0 until (value.length - 4)
            // A value with no "@" has indexOf -1, which gives an empty range, so it is shown
            // unmasked.
            ServerDetails.OtpMedia.EMAIL -> 2 until (value.indexOf("@"))
        }

        return buildString(value.length) {
            value.forEachIndexed { index, c ->
                val inMask = index in mask.first..mask.last
                // Only the dash character is exempt from masking.
                val shouldMask = !"-".contains(c)

                append(if (inMask && shouldMask) '*' else c)
            }
        }
    }

    private fun createDashboardViewModel(): DashboardViewModel {
        // Scoped to this activity, so the same instance is returned for as long as the activity
        // lives.
        return ViewModelProvider(this)[DashboardViewModel::class.java]
    }

    /**
     * The Boolean is taken only to fit the switchMap call in onSuccessfulLogin; the buttons are
     * loaded whatever its value.
     */
    internal fun observeDashboardButtons(@Suppress("UNUSED_PARAMETER") result: Boolean): LiveData<Boolean> {
        return dashboardViewModel.loadDashboardButtons()
    }

    private fun createLoginViewModel(): LoginViewModel {
        return ViewModelProvider(this)[LoginViewModel::class.java]
    }

    internal fun dismissLoginOverlayView() {
        // Hides the overlay container. Needs the view holder, so it must not run before onCreate.
        viewHolder!!.overlayContainer.visibility = View.GONE
    }

    private fun onForgotPasswordClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        startForgotPassword()
    }

    /**
     * Starts the expired-password reset on an IO coroutine, so the login procedure that creates it
     * does not wait for the reset to finish.
     */
    inner class ResetExpiredPassword(val userName: String, val password: String) : Runnable {
        override fun run() {
            lifecycleScope.launch(Dispatchers.IO) {
                runResetExpiredPassword(this@LoginActivity, this@ResetExpiredPassword)
            }
        }
    }

    /**
     * Resolves true only when the reset button is pressed. Cancel or dismissal rejects the promise
     * with false instead.
     */
    private fun showPasswordExpiredDialog(message: String): FuturePromise<Boolean> {
        val result = FuturePromise.create<Boolean>()

        lifecycleScope.launch(Dispatchers.Main) {
            AlertDialog.Builder(this@LoginActivity)
                .setMessage(message)
                .setTitle(R.string.loginError)
                .setPositiveButton(R.string.resetPassword) { _, _ ->
                    result.resolve(true)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    result.reject(false)
                }
                .setOnCancelListener {
                    result.reject(false)
                }.show()
        }

        return result
    }

    /**
     * Skipping the EULA records it as accepted and goes straight to the permissions screen.
     * Otherwise the EULA screen is opened. Either intent carries the launch bundle, and the
     * activity then finishes.
     */
    private fun navigateAfterLogin() {
        val newActivity = if (PermissionProfileResolver.shouldSkipEula(packageName)) {
            PreferenceStore.putBoolean(this, "UserAcceptedEula", true)
            val nextIntent = IntentHelper.createPermissionsIntent(this)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            IntentHelper.withLaunchBundle(nextIntent, launchBundle)
        } else {
            IntentHelper.withLaunchBundle(Intent(this@LoginActivity, EulaActivity::class.java), launchBundle)
        }

        startActivity(newActivity)
        setLoadingStateOnMain(false)
        // Notifications are reset only after the next screen has been started and before this
        // activity finishes.
        NotificationsWrapper.resetNotifications(this)
        finish()
    }

    /**
     * Loads the configuration first, then switches to the dashboard-buttons LiveData. Any value
     * that the combined data emits triggers navigation, whether it is true or false.
     */
    internal fun onSuccessfulLogin() {
        val data: LiveData<Boolean> = loginViewModel.getConfigs().switchMap { result ->
            observeDashboardButtons(result)
        }

        // Observed with this activity as owner, so the observation ends when the activity is
        // destroyed after finish.
        data.observe(this) { navigateAfterLogin() }
    }

    /**
     * Marks the password field on the main thread and shows a titled dialog. The returned promise
     * comes from that dialog.
     */
    private fun showWrongPasswordDialog(message: String): FuturePromise<Boolean> {
        lifecycleScope.launch(Dispatchers.Main) {
            viewHolder!!.passwordEdit.error = LocalizedStrings.getString(this@LoginActivity, R.string.error_incorrect_username_or_password)
            viewHolder!!.passwordEdit.requestFocus()
        }

        // An empty server message falls back to the localized incorrect-username-or-password text.
        val modifiedMessage = if (message.isNotEmpty()) message
            else LocalizedStrings.getString(this@LoginActivity, R.string.error_incorrect_username_or_password).orEmpty()

        return MessageDialog(this@LoginActivity, modifiedMessage)
            .setTitleResource(R.string.loginError)
            .show()
            .getResult()
    }

    /**
     * Shows no dialog: the message is set as an error on the username field, and the promise
     * resolves true as soon as that is done.
     */
    private fun showUnauthorisedDialog(message: String): FuturePromise<Boolean> {
        val result = FuturePromise.create<Boolean>()

        lifecycleScope.launch(Dispatchers.Main) {
            viewHolder!!.usernameEdit.error = message
            viewHolder!!.usernameEdit.requestFocus()
            result.resolve(true)
        }

        return result
    }

    /**
     * Uses the fixed URL resource unless the server-id field has been made visible. In that case
     * its text is used exactly as typed, even when empty.
     */
    private fun applyServerUrl() {
        var url = LocalizedStrings.getString(this, R.string.fixed_server_url).orEmpty()

        with(viewHolder!!) {
            if (serverIdEdit.visibility == View.VISIBLE) {
                url = serverIdEdit.text.toString()
            }
        }

        authentication?.serverUri = url
    }

    /**
     * Prefers the first non-blank SMS target over any email target and shows it masked after the
     * sent-to text. With no usable target it returns the not-possible message instead.
     */
    private fun buildOtpHint(auth: ServerDetails.Auth): String {
        val smsDescriptions = auth.otpDescriptors
            .filter { it.media == ServerDetails.OtpMedia.SMS }
            .filter { it.value?.isNotBlank() == true }

        val emailDescriptions = auth.otpDescriptors
            .filter { it.media == ServerDetails.OtpMedia.EMAIL }
            .filter { it.value?.isNotBlank() == true }

        val primaryOtp = smsDescriptions.firstOrNull() ?: emailDescriptions.firstOrNull()
        val maskedValue = primaryOtp?.let { maskValue(it.media, it.value) }

        return maskedValue?.let {
            buildString {
                append(LocalizedStrings.getString(this@LoginActivity, R.string.twoPhaseMessageWasSentToTemplate))
                append("\n$it")
            }
        } ?: LocalizedStrings.getString(this@LoginActivity, R.string.twoPhaseAuthNotPossibleMessage).orEmpty()
    }

    /**
     * Called from the login procedure's IO thread. The code fragment is built on the main thread
     * while this thread waits on the promise, and the verified auth is returned, or null on cancel
     * or rejection.
     */
    private fun performTwoPhaseOtp(userName: String, password: String, auth: ServerDetails.Auth?): ServerDetails.Auth? {
        val result = FuturePromise.create<ServerDetails.Auth?>()

        lifecycleScope.launch(Dispatchers.Main) {
            OtpFragment<ServerDetails.Auth>().apply {
                setTitle(LocalizedStrings.getString(this@LoginActivity, R.string.twoPhaseRequiredMessage).orEmpty())
                // Only reached from the TwoPhaseAuthRequired branch, where auth is non-null.
                setMessage(buildOtpHint(auth!!))
                setHint(LocalizedStrings.getString(this@LoginActivity, R.string.promptOtp).orEmpty())
                setInputType(InputType.TYPE_CLASS_NUMBER)
                // Any code of at least six characters is accepted for submission, so "12345" is
                // refused and "123456" is sent.
                validator = { code ->
                    code.length >= 6
                }
                // The promise resolves only through onDone, which the fragment calls with the
                // verified auth.
                onDone = { result.resolve(it) }
                // When cancelled with an auth, its failure dialog is shown first. The promise is
                // then rejected, so the waiting login thread gets null.
                onCancel = {
                    if (it != null) {
                        handleAuthFailure(it)
                    }

                    result.reject(null)
                }

                // Checks each entered code against the server. An invalid key allows another try
                // with a resend option, AllOk finishes, and any other code ends the entry as a
                // total failure.
                verifier = { code ->
                    val newAuth = authentication?.authenticateWithTwoPhaseOtp(auth!!.loginUrl, userName, code)
                    when (newAuth?.errorCode) {
                        AuthRetcode.ResetKeyInvalid -> buildOtpRetryResult(this, userName, password, newAuth)
                        AuthRetcode.AllOk -> OtpFragment.IterationResult(OtpFragment.DoWhat.DONE, newAuth)
                        else -> OtpFragment.IterationResult(OtpFragment.DoWhat.TOTAL_FAILURE, newAuth)
                    }
                }

                // Shown over the login form as the change-password screen is, in the overlay.
                lifecycle.addObserver(FragmentLifeCycleObserver(this, overlayHandler))

                // Added to the back stack under "OtpFragment", so the back button closes it, and
                // the back-stack listener also sees it.
                supportFragmentManager.beginTransaction()
                    .add(R.id.popupFragmentContainer, this, "OtpFragment")
                    .addToBackStack("OtpFragment")
                    .commit()
            }
        }

        // Blocks until the fragment resolves or rejects the promise.
        return result.get(null)
    }

    private fun buildOtpRetryResult(
        fragment: OtpFragment<ServerDetails.Auth>,
        userName: String,
        password: String,
        trialAuth: ServerDetails.Auth?
    ): OtpFragment.IterationResult<ServerDetails.Auth> {
        // Gives the user a way to request a fresh code; pressing it runs the retry on an IO
        // coroutine.
        fragment.showResend {
            retryOtpOnFailure(this, userName, password, fragment)
        }

        // Keeps the code screen open for another entry and shows the wrong-code text.
        return OtpFragment.IterationResult(
            OtpFragment.DoWhat.ONE_MORE_ITERATION,
            trialAuth,
            LocalizedStrings.getString(this, R.string.twoPhaseCodeIsWrong)
        )
    }

    private fun retryOtpOnFailure(activity: LoginActivity, userName: String, password: String, fragment: OtpFragment<ServerDetails.Auth>) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // A new code is sent: the code screen stays open and says so.
            retryOtpSubmission(activity, userName, password, fragment)
        }
    }

    /**
     * Authenticates again with the stored credentials and closes the code fragment based on the
     * answer. AllOk completes it, an expired key cancels it with the expired text, and anything
     * else cancels it with the blocked text.
     */
    private fun handleSingleOtpFailure(userName: String, password: String, fragment: OtpFragment<ServerDetails.Auth>) {
        val auth = authentication?.authenticate(userName, password)
        var promptMessage: String? = null

        when (auth?.errorCode) {
            AuthRetcode.AllOk -> fragment.doneOtp(auth!!)
            AuthRetcode.ResetKeyExpired -> {
                promptMessage = LocalizedStrings.getString(fragment.requireContext(), R.string.otp_expired)
                fragment.cancelOtp(auth)
            }
            else -> {
                fragment.cancelOtp(auth)
                promptMessage = LocalizedStrings.getString(fragment.requireContext(), R.string.blocked)
            }
        }

        // Set after the fragment has been completed or cancelled, and null on the AllOk path.
        fragment.promptMessage = promptMessage
    }

    /**
     * Errors are cleared and the server URI is set first, because the sequence talks to the server
     * straight away. The sequence then runs through JobManager, off the main thread.
     */
    private fun startForgotPassword() {
        clearFieldErrors()
        applyServerUrl()
        JobManager.submit(ForgotPasswordSequence())
    }

    /**
     * The title defaults to the localized login-error text. The promise comes from the message
     * dialog's result.
     */
    private fun showErrorDialog(
        message: String,
        title: String = LocalizedStrings.getString(this, R.string.loginError).orEmpty()
    ): FuturePromise<Boolean> {
        return MessageDialog(this, message)
            .setTitle(title)
            .show()
            .getResult()
    }

    internal fun showLoginOverlayView() {
        viewHolder!!.overlayContainer.visibility = View.VISIBLE
    }

    /**
     * Asks for one line of text on the main thread and returns a promise. OK resolves it with the
     * text, even if that text is empty, while Cancel or dismissal rejects it with an empty string.
     */
    private fun showEditTextDialog(
        @StringRes title_id: Int,
        message: String?,
        @StringRes positive_id: Int,
        @StringRes negative_id: Int,
        @StringRes hint_id: Int,
        defaultInputType: Int
    ): FuturePromise<String> {
        val result = FuturePromise.create<String>()

        lifecycleScope.launch(Dispatchers.Main) {
            val view = View.inflate(this@LoginActivity, R.layout.edit_text_dialogue_content, null)
            val editText = view.findViewById<EditText>(R.id.editTextForDialogue)
            val titleView = view.findViewById<TextView>(R.id.loginEditTextDialogueTitle)
            val messageView = view.findViewById<TextView>(R.id.loginEditTextDialogueMessage)

            // Both the input type and the raw input type are set, so the keyboard and the text
            // handling match.
            editText.inputType = defaultInputType
            editText.setRawInputType(defaultInputType)
            editText.hint = LocalizedStrings.getString(this@LoginActivity, hint_id)

            // Optional title.
            if (title_id > 0) {
                // Callers pass -1 to leave the title hidden, because only positive resource ids
                // show it.
                titleView.visibility = View.VISIBLE
                titleView.text = LocalizedStrings.getString(this@LoginActivity, title_id)
            } else titleView.visibility = View.GONE

            // Optional message.
            if (!message.isNullOrEmpty()) {
                messageView.visibility = View.VISIBLE
                messageView.text = message
            } else messageView.visibility = View.GONE

            val dialog = AlertDialog.Builder(this@LoginActivity)
                .setView(view)
                .setPositiveButton(LocalizedStrings.getString(this@LoginActivity, positive_id)) { dlg, _ ->
                    val value = editText.text.toString()
                    dlg.dismiss()
                    result.resolve(value)
                }
                .setNegativeButton(LocalizedStrings.getString(this@LoginActivity, negative_id)) { _, _ -> result.reject("") }
                .setOnCancelListener { result.reject("") }
                .create()

            // A touch outside the dialog does not close it, so the promise is settled only by a
            // button or the back key.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        return result
    }

    /**
     * Runs the forgotten-password flow on a background thread: username, request for a code, code
     * entry, code check, then the change-password screen. Every step blocks on a dialog promise,
     * and any exception simply ends the flow.
     */
    inner class ForgotPasswordSequence : Runnable {
        override fun run() {
            try {
                requestPasswordReset()
            } catch (ignored: Exception) { }
        }

        /**
         * Run in background thread.
         */
        private fun requestPasswordReset() {
            // Keeps the most recent code-check result. It decides between the change-password
            // screen and the final failure dialog.
            var accessAuthResult: ServerDetails.Auth? = null

            // Get username.
            val usernamePromise = showEditTextDialog(-1,
                LocalizedStrings.getString(this@LoginActivity, R.string.resetPassEnterUsername),
                R.string.send, android.R.string.cancel, R.string.prompt_username,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            )
            // Waits for the username dialog. A cancelled or rejected dialog is caught by the
            // isCancelled check below.
            val username: String = usernamePromise.get()

            if (usernamePromise.isCancelled) {
                return
            }

            if (username.isEmpty()) {
                MessageDialog(this@LoginActivity, R.string.error_invalid_username)
                    .show()
                return
            }

            // The spinner is shown only while the code request is in flight.
            setLoadingStateOnMain(true)

            // Send OTP.
            val forgetPasswordOtpResult = authentication?.requestForgotPasswordOtp(username)
            setLoadingStateOnMain(false)

            // A null result (no authentication object) ends the flow without any message.
            if (forgetPasswordOtpResult == null) {
                return
            }

            // A failed request shows its outcome message and ends the flow.
            if (!forgetPasswordOtpResult.isSuccess) {
                handleOtpFailure(forgetPasswordOtpResult)
                return
            }

            // The user must acknowledge that a code was sent before entering it. The dialog cannot
            // be dismissed by cancelling.
            val verified = MessageDialog(this@LoginActivity, R.string.verificationCodeHasBeenSent)
                .setCancelable(false)
                .show()
                .getResult()

            verified.get()
            if (verified.isCancelled) {
                return
            }

            val otpResult: ForgotPasswordOtpResult? = forgetPasswordOtpResult
            var passwordResetKey: String? = null
            var aborted = false
            var success = false
            var enterOtp: FuturePromise<String>

            // Loops until the code checks out or the flow is aborted. An empty code shows a notice
            // and asks again without contacting the server.
            while (!aborted && !success) {
                if (otpResult!!.isSuccess) {
                    // Get OTP.
                    enterOtp = showEditTextDialog(-1,
                        LocalizedStrings.getString(this@LoginActivity, R.string.resetPassEnterOtp),
                        R.string.next, android.R.string.cancel, R.string.promptOtp,
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

                    passwordResetKey = enterOtp.get()
                    if (enterOtp.isCancelled) {
                        return
                    }

                    if (passwordResetKey.isNullOrEmpty()) {
                        MessageDialog(this@LoginActivity, R.string.verifyCodeRequired)
                            .setTitleResource(R.string.detailsMissing)
                            .show()
                            .getResult()
                            .get()
                        continue
                    }
                } else {
                    aborted = !retryOnFailure(otpResult)
                }

                // Only a non-null code that was entered on this pass is checked against the
                // server.
                if (passwordResetKey != null && !aborted) {
                    setLoadingStateOnMain(true)
                    accessAuthResult = authentication?.authenticateWithOtp(otpResult!!.domain, username, passwordResetKey)
                    setLoadingStateOnMain(false)
                    success = accessAuthResult?.isSuccess ?: false
                    val abortConditions = EnumSet.of(AuthRetcode.InvalidUserNameOrPassword, AuthRetcode.ResetKeyInvalid)
                    // Only a wrong-credentials or invalid-key answer lets the loop run again,
                    // after its failure dialog. Every other answer, success included, ends the
                    // loop.
                    aborted = !abortConditions.contains(accessAuthResult?.errorCode)

                    if (!success && !aborted) {
                        // Handle the error.
                        handleAuthFailure(accessAuthResult).get()
                    }
                }
            }

            // The change-password fragment must be added on the main thread, using the access
            // token from the successful check.
            if (accessAuthResult?.isSuccess == true) {
                lifecycleScope.launch(Dispatchers.Main) {
                    openChangePassword(accessAuthResult!!.accessToken)
                }
            } else {
                handleAuthFailure(accessAuthResult).get()
            }
        }

        // Returns whether another attempt may be made.
        private fun retryOnFailure(otpResult: ForgotPasswordOtpResult?): Boolean {
            // Only the FAILED outcome allows another attempt. Any non-null result still has its
            // outcome shown.
            var retry = false

            otpResult?.let {
                if (it.outcome == ForgotPasswordOtpResult.Outcome.FAILED) {
                    retry = true
                }

                handleOtpFailure(it)
            }

            return retry
        }

        /**
         * Posts the outcome dialog to the main thread without waiting for it.
         */
        private fun handleOtpFailure(otpResult: ForgotPasswordOtpResult) {
            lifecycleScope.launch(Dispatchers.Main) {
                showOtpOutcome(otpResult)
            }
        }

        /**
         * Maps each known outcome to its own message. Any other outcome shows the generic
         * failed-to-send text.
         */
        internal fun showOtpOutcome(otpResult: ForgotPasswordOtpResult?) {
            if (otpResult == null) {
                return
            }

            val outcome_id = when (otpResult.outcome) {
                ForgotPasswordOtpResult.Outcome.SENT_SUCCESSFULLY -> R.string.sent_successfully
                ForgotPasswordOtpResult.Outcome.USER_NOT_FOUND -> R.string.user_not_found
                ForgotPasswordOtpResult.Outcome.INVALID_EMAIL_OR_PHONE_NUMBER -> R.string.error_invalid_email_or_phone
                ForgotPasswordOtpResult.Outcome.PASSWORD_EXPIRED -> R.string.password_expired
                ForgotPasswordOtpResult.Outcome.UNAUTHORISED -> R.string.user_unauthorised
                else -> R.string.failed_to_send
            }

            MessageDialog(this@LoginActivity, outcome_id)
                .show()
        }

        /**
         * Passes the recovery token through the arguments bundle. The overlay observer keeps the
         * overlay visible while the fragment exists.
         */
        private fun openChangePassword(accessToken: String?) {
            val changePassword = ChangePasswordFragment()

            val bundle = Bundle()
            bundle.putString("PasswordRecoveryToken", accessToken)

            val customArgs = ChangePasswordFragment::class.java.simpleName
            // Gives the fragment a weak reference to the success listener, which removes the
            // fragment when it reports "Success".
            changePassword.setCustomArgs(customArgs, WeakReference(fragmentListener))
            changePassword.arguments = bundle

            // Register overlay handler.
            changePassword.lifecycle.addObserver(FragmentLifeCycleObserver(changePassword, overlayHandler))

            // Not added to the back stack, so the overlay count depends on this fragment's
            // lifecycle alone.
            supportFragmentManager.beginTransaction()
                .add(R.id.popupFragmentContainer, changePassword, changePassword.name)
                .commit()
        }
    }

    /**
     * Ties one fragment's life to the overlay counter: one increment on create and one decrement
     * on destroy.
     */
    class FragmentLifeCycleObserver(private val fragment: Fragment, private val overlayHandler: OverlayHandler) : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun connectListener() {
            overlayHandler.increment()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun disconnectListener() {
            overlayHandler.decrement()
            // Unregisters itself so it cannot fire again for a destroyed fragment.
            fragment.lifecycle.removeObserver(this)
        }
    }

    /**
     * Removes the reporting fragment only for the "Success" type; other interaction types are
     * ignored.
     */
    private inner class SuccessFragmentListener : FragmentLauncher {
        override fun onFragmentInteraction(fragment: Fragment, type: String, arguments: Bundle?) {
            if (type == "Success") {
                supportFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit()
            }
        }
    }

    private inner class SendLogClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            LogCatCollector.sendLog(this@LoginActivity)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    /**
     * Must run on the main thread because it animates views. The form fades to the configured
     * minimum opacity while loading, for example 40 percent gives an alpha of 0.4, and back to 1.0
     * when loading ends.
     */
    fun setLoadingState(doLoading: Boolean) {
        clearFieldErrors()

        val minOpacity = (resources.getInteger(R.integer.min_opacity_for_registration_form_in_percent) / 100.0f)
        var target_alpha = if (doLoading) minOpacity else 1.0f

        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        with(viewHolder!!) {
            loginControlsContainer
                .animate()
                .setDuration(shortAnimTime.toLong())
                .alpha(target_alpha)

            // Set the progress bar.
            progressBar.visibility = if (doLoading) View.VISIBLE else View.GONE

            // The progress bar fades in to full opacity while loading and out to zero otherwise.
            target_alpha = if (doLoading) 1.0f else 0.0f
            progressBar.animate()
                .setDuration(shortAnimTime.toLong())
                .alpha(target_alpha)
                .setListener(object : AnimatorListenerAdapter() {
                    // Visibility is set again at the end of the fade, so a later call can override
                    // an earlier one still animating.
                    override fun onAnimationEnd(animation: Animator) {
                        progressBar.visibility = if (doLoading) View.VISIBLE else View.GONE
                    }
                })
        }
    }

    /**
     * Lets the background login and reset flows change the loading state without touching views
     * off the main thread.
     */
    private fun setLoadingStateOnMain(loading: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            setLoadingState(loading)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IncommunicadoManager.setExceptionalState(IncommunicadoManager.ExceptionalReasons.BOOT, true)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_login)
        // Must follow setContentView, since the holder finds its views in the inflated layout.
        viewHolder = LoginViewHolder(this)
        updateSloganView()
        launchBundle = IntentHelper.getLaunchBundle(intent)
        // Created before any click handler can run, so authentication is non-null during normal
        // use.
        authentication = Authentication(this)

        // Toggles the server-id field, the region container and the send-log button together,
        // based on whether the server-id field is visible at the moment.
        viewHolder!!.advancedButton.setOnClickListener {
            clearFieldErrors()

            val modifyPort = viewHolder!!.serverIdEdit.visibility == View.VISIBLE
            val targetVisibility = if (modifyPort) View.GONE else View.VISIBLE

            viewHolder!!.serverIdEdit.visibility = targetVisibility
            viewHolder!!.customRegionContainer.visibility = targetVisibility
            viewHolder!!.sendLogButton.visibility = targetVisibility
        }

        viewHolder!!.sendLogButton.setOnClickListener(SendLogClickListener())

        var frozenToLogin = false

        // Rechecks every 500 ms whether sign-in should be blocked. The button is dimmed and
        // disabled while it should be, and the loop stops once that check is false or the activity
        // is finishing.
        lifecycleScope.launch(Dispatchers.Main) {
            do {
                frozenToLogin = LifeCycleShell.matchesRegistrar()
                viewHolder!!.signInButton.alpha = if (frozenToLogin) 0.1f else 1.0f
                viewHolder!!.signInButton.isEnabled = if (frozenToLogin) false else true

                viewHolder!!.signInButton.setOnClickListener {
                    ActivityHelper.hideKeyboard(this@LoginActivity)
                    attemptLogin()
                }

                delay(500L)
            } while (frozenToLogin && !isFinishing)
        }

        // Set up the login form.
        val launchIntent: Intent? = intent
        val loginVersionText = findViewById<TextView>(R.id.loginVersionText)
        val versionText = LocalizedStrings.getString(this, R.string.versionFormat).orEmpty().format(AppVersionInfo.getVersionName())
        loginVersionText.text = versionText

        // Shows the logged-out-by-another-device notice when the starting intent asks for it.
        if (launchIntent != null && launchIntent.getBooleanExtra("ShowKickedAwayMessage", false)) {
            MessageDialog(this, R.string.youWereLoggedOutByAnotherDevice)
                .show()
        }

        // Prefills only non-empty values from the launch extras. A server id also makes the
        // server-id field visible, so applyServerUrl will use it.
        val launchExtras = if (launchIntent != null)
            launchIntent.getBundleExtra("LaunchBundleExtra")
            else null

        // Autofill from snap if available.
        if (launchExtras != null) {
            val bundle = launchExtras

            val username = bundle.getString("SnapUsernameExtra")
            val password = bundle.getString("SnapUsernamePass")
            val serverId = bundle.getString("SnapUsernameServer")

            if (username != null && username.isNotEmpty()) {
                viewHolder!!.usernameEdit.setText(username)
            }

            if (password != null && password.isNotEmpty()) {
                viewHolder!!.passwordEdit.setText(password)
            }

            if (serverId != null && serverId.isNotEmpty()) {
                viewHolder!!.serverIdEdit.visibility = View.VISIBLE
                viewHolder!!.serverIdEdit.setText(serverId)
            }
        }

        viewHolder!!.forgotPasswordButton.setOnClickListener {
            onForgotPasswordClicked(it)
        }

        // Lets the overlay handler reset its counter whenever the back stack empties. It is
        // unregistered in onDestroy.
        supportFragmentManager.addOnBackStackChangedListener(overlayHandler)

        if (LocalizedStrings.getString(this, R.string.sign_up_link).orEmpty().isNotBlank()) {
        }
    }

    /**
     * Runs in onCreate and again in every onResume, so the slogan is checked each time the screen
     * comes back.
     */
    private fun updateSloganView() {
        val loginSloganView = findViewById<TextView>(R.id.loginSloganView)
        val sloganText = loginSloganView.text.toString()

        // Clears the slogan while it still shows its raw resource key or "null".
        if (sloganText.contains("login_slogan") || sloganText == "null") {
            loginSloganView.text = ""
        }
    }

    /**
     * Counts the overlays currently shown over the login form.
     */
    inner class OverlayHandler : FragmentManager.OnBackStackChangedListener {
        /**
         * Every change shows the overlay while the count is above zero and hides it at zero or
         * below.
         */
        private var overlayRefCounter: Int by Delegates.observable(0) { _, _, newValue ->
            if (newValue > 0) showLoginOverlayView() else dismissLoginOverlayView()
        }
        /**
         * When the back stack becomes empty, a non-zero overlay count is forced back to zero,
         * which hides the overlay.
         */
        private var backstackObserver: Int by Delegates.observable(0) { _, _, newValue ->
            if (newValue == 0 && overlayRefCounter != 0) {
                overlayRefCounter = 0
            }
        }

        override fun onBackStackChanged() {
            backstackObserver = supportFragmentManager.backStackEntryCount
        }

        fun increment() {
            overlayRefCounter++
        }

        fun decrement() {
            overlayRefCounter--
        }
    }

    /**
     * Built when the activity is constructed, before onCreate registers it. Its callbacks touch
     * views only after the holder exists.
     */
    internal val overlayHandler = OverlayHandler()

    override fun onDestroy() {
        super.onDestroy()
        supportFragmentManager.removeOnBackStackChangedListener(overlayHandler)
    }

    /**
     * Hides the keyboard now and again after one second. Exceptions from the delayed attempt are
     * ignored.
     */
    override fun onResume() {
        super.onResume()

        lifecycleScope.launch(Dispatchers.Main) {
            kotlinx.coroutines.delay(1000L)

            try {
                ActivityHelper.hideKeyboard(this@LoginActivity)
            } catch (ignored: Exception) {
            }
        }

        ActivityHelper.hideKeyboard(this)
        updateSloganView()
    }

    override fun onCreateView(
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        com.applanga.android.Applanga.g(name, context, attrs)

        return super.onCreateView(name, context, attrs)
    }
}
