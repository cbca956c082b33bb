/*
 * Clears the activity's loading state, then hands the OTP result to the forgot-password sequence
 * to show its outcome.
 */
package com.calvelia.nfresponder.apis.ui.screens

import com.calvelia.nfresponder.apis.model.authentication.ForgotPasswordOtpResult

internal fun handleOtpFailureStep(activity: LoginActivity, sequence: LoginActivity.ForgotPasswordSequence, result: ForgotPasswordOtpResult) {
        activity.setLoadingState(false)
        sequence.showOtpOutcome(result)
    }
