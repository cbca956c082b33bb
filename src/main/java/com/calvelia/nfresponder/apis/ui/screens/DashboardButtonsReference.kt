package com.calvelia.nfresponder.apis.ui.screens

import androidx.lifecycle.LiveData

// function reference to LoginActivity.loadDashboardButtons.
internal class DashboardButtonsReference(private val activity: LoginActivity): Function1<Boolean, LiveData<Boolean>>{
    fun loadDashboardButtons2(allow: Boolean): LiveData<Boolean> = activity.observeDashboardButtons(allow)
    /**
     * Invoking this forwards the flag straight to loadDashboardButtons.
     */
    override fun invoke(p1: Boolean): LiveData<Boolean> {
        return loadDashboardButtons2(allow = p1);
    }
}
