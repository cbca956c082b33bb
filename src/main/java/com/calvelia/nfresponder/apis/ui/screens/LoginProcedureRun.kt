/*
 * Runs the login procedure by delegating straight to the activity's successful-login handler.
 */
package com.calvelia.nfresponder.apis.ui.screens

internal fun runLoginProcedure(activity: LoginActivity) {
        activity.onSuccessfulLogin()
    }
