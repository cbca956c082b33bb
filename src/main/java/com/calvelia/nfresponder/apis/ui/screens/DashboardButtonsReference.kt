package com.calvelia.nfresponder.apis.ui.screens

import androidx.lifecycle.LiveData

// function reference to LoginActivity.observeDashboardButtons.
internal class DashboardButtonsReference(private val activity: LoginActivity): Function1<Boolean, LiveData<Boolean>>{
    fun observeDashboardButtons(allow: Boolean): LiveData<Boolean> = activity.observeDashboardButtons(allow)
    /**
     * Invoking this forwards the flag straight to observeDashboardButtons.
     */
    override fun invoke(allow: Boolean): LiveData<Boolean> {
        return observeDashboardButtons(allow = allow);
    }
}
