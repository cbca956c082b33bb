package com.calvelia.nfresponder.apis.lifecycle.sequences

import android.content.Context
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

class ShellRestartSequence(
    context: Context,
    type: SequenceType
) : Sequence(context, type) {

    public override suspend fun executeInternal() {
        // restore the configuration and then start the shell
        ConfigurationStore.restoreAndGet(context)
        ShellService.startService(context, ShellService.startAction)
        // With nobody signed in the shell sets nothing up: BOOT fails, so a sign-in's BOOT runs again.
        if (!LifeCycleShell.isSetupComplete(context)) fail("Setup not complete", true, FaultPrognosis.MAY_RETRY_SIMILAR)
    }
}
