/*
 * Re-authenticates with the given user name and password, then updates the OTP fragment on the
 * main thread. If the server again answers TwoPhaseAuthRequired, an alert says a new code was
 * sent. Any other outcome, including a null result, marks the fragment with a total failure that
 * carries the auth result.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.datastructs.AuthRetcode
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.ui.screens.authentication.OtpFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util2.StringResolver

internal fun retryOtpSubmission(activity: LoginActivity, userName: String, password: String, fragment: OtpFragment<ServerDetails.Auth>) {
        val authentication: ServerDetails.Auth? =
            activity.authentication?.authenticate(userName, password)
        // The failure result is built before launching, from the same auth result, so the
        // coroutine only has to pass it on.
        @Suppress("LocalVariableName")
        val TotalFailure: OtpFragment.IterationResult<ServerDetails.Auth> =
            OtpFragment.IterationResult(
                OtpFragment.DoWhat.TOTAL_FAILURE,
                authentication
            )
        fragment.showResend(null)
        activity.lifecycleScope.launch((Dispatchers.Main)){
            // This error code is treated as a successful resend. The OK button's handler is empty,
            // so it only closes the alert.
            if(authentication?.errorCode == AuthRetcode.TwoPhaseAuthRequired)
                AlertDialog.Builder(
                    activity
                )
                    .setMessage(
                        StringResolver.resolve(
                            activity,
                            R.string.otpCodeWasResentToYourPhonePleaseCheckYourMessages
                        )
                    )
                    .setPositiveButton(
                        StringResolver.resolve(
                            activity,
                            android.R.string.ok
                        )
                    ) { _, _ -> }
                    .show()
            else
                fragment.markFailure(TotalFailure)
        }
    }
