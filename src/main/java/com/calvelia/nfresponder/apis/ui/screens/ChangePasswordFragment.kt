/*
 * Screen for changing a password, either the current one or one reset through a recovery token
 * passed in the arguments. onCreateView records each of three password fields with its show/hide
 * button in fieldViews and wires the listeners that later read them. A tap on the change button
 * checks the input locally (blank fields, mismatch, strength policy), then calls Authentication on
 * the IO dispatcher. It switches to Main to show the outcome and report "Success" or "Failure"
 * through callInteractionListener.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.applanga.android.Applanga
import app.dimens.ActivityHelper
import app.ui.MessageDialog
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.authentication.ChangePasswordResult
import com.calvelia.nfresponder.apis.model.authentication.PasswordUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
class ChangePasswordFragment : CustomArgsFragment() {

    /**
     * Keyed by the field's layout id; filled in onCreateView and read by the click and focus
     * listeners, so those only work after the view has been created.
     */
    private val fieldViews = HashMap<Int, Pair<EditText, ImageButton>>()

    private var passwordResetExpired = false
    private var recoveryToken = ""
    private var hasRecoveryToken = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val rootView = inflater.inflate(R.layout.change_password_layout, container, false)

        // Cleared before reading arguments so that, with no arguments bundle, the token is empty
        // and the normal change path (current plus new password) is used.
        recoveryToken = ""
        arguments?.let {
            passwordResetExpired = it.getBoolean("PasswordResetExpired", false)
            recoveryToken = it.getString("PasswordRecoveryToken", "")
            hasRecoveryToken = recoveryToken.isNotEmpty()
        }

        var field = rootView.findViewById<View>(R.id.changePasswordCurrentPass) as EditText
        fieldViews[R.id.changePasswordCurrentPass] = Pair(
            field,
            rootView.findViewById<View>(R.id.oldPasswordVisibilityIcon) as ImageButton)

        field = rootView.findViewById<View>(R.id.changePasswordNewPass) as EditText
        fieldViews[R.id.changePasswordNewPass] = Pair(
            field,
            rootView.findViewById<View>(R.id.newPasswordVisibilityIcon) as ImageButton)

        field = rootView.findViewById<View>(R.id.changePasswordVerifyPass) as EditText
        fieldViews[R.id.changePasswordVerifyPass] = Pair(
            field,
            rootView.findViewById<View>(R.id.verifyPasswordVisibilityIcon) as ImageButton)

        val newPasswordField = fieldViews[R.id.changePasswordNewPass]?.first
        val verifyPasswordField = fieldViews[R.id.changePasswordVerifyPass]?.first

        // In recovery mode the current password is not asked for, and the click handler also lets
        // it stay blank.
        if (hasRecoveryToken) // Forgot password scenario
        {
            // Hide the old password ui
            fieldViews[R.id.changePasswordCurrentPass]?.let { pair ->
                pair.first.visibility = HIDDEN_VISIBILITY
                pair.second.visibility = HIDDEN_VISIBILITY
            }
        }

        // Only the new and verify fields get this listener, so the match colour updates when
        // either gains or loses focus, not on each keystroke.
        newPasswordField?.onFocusChangeListener = FocusChangeListener()
        verifyPasswordField?.onFocusChangeListener = FocusChangeListener()

        for (viewSet in fieldViews.values) {
            val editText = viewSet.first
            // Every field starts masked with the matching icon.
            applyVisibility(false, editText, viewSet.second)
            viewSet.second.setOnClickListener {
                // Hidden password becomes visible and the other way round
                val pass = (viewSet.first.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD))
                applyVisibility(pass, viewSet.first, viewSet.second)
            }
        }

        rootView.findViewById<View>(R.id.changePasswordButton)
            .setOnClickListener(OnPassChangeListener())

        return rootView
    }

    /**
     * Visible shows plain text with the "visibility off" icon; hidden masks the text with the
     * "visibility" icon.
     */
    private fun applyVisibility(visible: Boolean, editText: EditText, imgButton: ImageButton)
    {
        imgButton.setImageResource(if (visible) {
            R.drawable.ic_visibility_off_black_24dp
        } else {
            R.drawable.ic_visibility_black_24dp
        })
        editText.inputType =
            if (visible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.onFragmentResumed(activity)
    }

    /**
     * Checks run in a fixed order (blank fields, mismatch, strength) and each failure shows a
     * dialog and returns before any server call.
     */
    private inner class OnPassChangeListener : View.OnClickListener
    {
        override fun onClick(v: View)
        {
            val activity = activity ?: return

            val verifyPass = fieldViews[R.id.changePasswordVerifyPass]?.first?.text?.toString() ?: ""
            val newPass = fieldViews[R.id.changePasswordNewPass]?.first?.text?.toString() ?: ""
            val currentPass = fieldViews[R.id.changePasswordCurrentPass]?.first?.text?.toString() ?: ""

            // Fields are checked in the order verify, new, current. Example in recovery mode:
            // verify "abc", new "abc", current "" reaches the blank current password, sees both
            // others filled and breaks. If verify were blank, the "all fields" dialog would show
            // instead.
            for (string in arrayOf(verifyPass, newPass, currentPass)) {
                if (string.isBlank())
                {
                    // With a recovery token the current password is not needed
                    if (hasRecoveryToken && arrayOf(verifyPass, newPass).none { it.isBlank() }) {
                        break
                    }
                    MessageDialog(activity, R.string.allFieldsAreMandatory).show()
                    return
                }
            }
            // Exact comparison: case-sensitive and without trimming spaces.
            if (newPass != verifyPass) {
                MessageDialog(activity, R.string.passwordsDontMatch).show()
                return
            }

            // Validity of password
            val passwordUtils = PasswordUtils(
                when {
                    // An expired reset always uses the STRONG policy; otherwise PasswordUtils
                    // picks the policy.
                    passwordResetExpired -> PasswordUtils.PolicyKind.STRONG
                    else -> PasswordUtils.policyStrength()
                }
            )
            val errors = passwordUtils.passwordStrengthTest(newPass)
            // Criteria not listed here map to null and are dropped; if only those fail, msgs is
            // empty and the change goes ahead.
            val msgs = errors.mapNotNull {
                when (it) {
                    PasswordUtils.StrengthCriterion.TOO_SHORT -> {
                        Applanga.getString(this@ChangePasswordFragment, R.string.passwordSizeIsAtLeast, passwordUtils.policy.minLength)
                    }
                    PasswordUtils.StrengthCriterion.ENTROPY_TEST -> {
                        Applanga.getString(this@ChangePasswordFragment, R.string.entropyCriterionExclamation)
                    }
                    PasswordUtils.StrengthCriterion.BLACK_LIST_TEST -> {
                        Applanga.getString(this@ChangePasswordFragment, R.string.passwordCannotBeOneOf, passwordUtils.policy.blackList.joinToString(", "))
                    }
                    else -> null
                }
            }
            // All strength problems are shown together in one dialog, one per line.
            if (msgs.isNotEmpty())
            {
                val passwordStrengthMessage = msgs.joinToString("\n")
                MessageDialog(activity, passwordStrengthMessage)
                    .setTitleResource(R.string.error).show()
                return
            }

            // The server call runs off the main thread; activity is the one captured when the
            // button was tapped.
            lifecycleScope.launch(Dispatchers.IO)
            {
                val changePasswordResult : ChangePasswordResult =
                    if (hasRecoveryToken || passwordResetExpired) {
                        Authentication(activity).changeForgottenPassword(
                            recoveryToken,
                            newPass,
                            verifyPass)
                    } else {
                        Authentication(activity).changePassword(
                            currentPass,
                            newPass)
                    }

                // We switch back to UI thread for toast, dialog and callback to app logic
                lifecycleScope.launch(Dispatchers.Main)
                {
                    // The callback bundle stays empty on success and gains "ServerMessage" only in
                    // the cases below that set it.
                    val callbackBundle = Bundle()
                    val access = changePasswordResult.result
                    val serverMessage = changePasswordResult.serverMessage

                    val info : String
                    if (access == ChangePasswordResult.Code.SUCCESS)
                    {
                        info = "Success"

                        Toast.makeText(activity, R.string.passwordChangedSuccessfully, Toast.LENGTH_LONG).show()

                        // On success the screen leaves itself by popping the back stack.
                        fragmentManager?.popBackStack()
                    }
                    else
                    {
                        info = "Failure"
                        // A non-empty server message wins over the result code and is also passed
                        // to the callback. Known codes show a local message without adding
                        // "ServerMessage"; any other code shows a generic server error and adds it
                        // as "".
                        if (!serverMessage.isNullOrEmpty()) {
                            MessageDialog(activity, serverMessage).setTitleResource(R.string.error).show()
                            callbackBundle.putString("ServerMessage", changePasswordResult.serverMessage)
                        } else if (access == ChangePasswordResult.Code.PASSWORD_TOO_SHORT) {
                            MessageDialog(activity, str(R.string.passwordTooShort)).show()
                        } else if (access == ChangePasswordResult.Code.PASSWORDS_DONT_MATCH) {
                            MessageDialog(activity, str(R.string.passwordsDontMatch)).show()
                        } else if (access == ChangePasswordResult.Code.PASSWORD_IN_USE) {
                            MessageDialog(activity, str(R.string.passwordInUse)).show()
                        } else {
                            MessageDialog(activity, R.string.serverError)
                                .setTitleResource(R.string.error).show()
                            callbackBundle.putString("ServerMessage", "")
                        }
                    }

                    // Runs on both branches, after the dialog or toast has been shown.
                    callInteractionListener(info, callbackBundle)
                }
            }
        }
    }

    /**
     * Recolours only when both fields have text; if either is empty the verify field keeps its
     * last colour.
     */
    private fun updateMatchColor()
    {
        val verifyPass = fieldViews[R.id.changePasswordVerifyPass]?.first?.text?.toString() ?: ""
        val newPass = fieldViews[R.id.changePasswordNewPass]?.first?.text?.toString() ?: ""
        if (newPass.isNotEmpty() && verifyPass.isNotEmpty()) {
            fieldViews[R.id.changePasswordVerifyPass]?.first?.let {
                it.setTextColor(if (newPass == verifyPass) {
                    Color.BLACK
                } else {
                    Color.RED
                })
            }
        }
    }

    private inner class FocusChangeListener : View.OnFocusChangeListener
    {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            updateMatchColor()
        }
    }

    companion object {
        /**
         * GONE rather than INVISIBLE, so the hidden current password row takes no space in the
         * layout.
         */
        const val HIDDEN_VISIBILITY = View.GONE
    }
}
