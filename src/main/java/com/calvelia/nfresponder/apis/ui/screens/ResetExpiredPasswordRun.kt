/*
 * Signs in with expired credentials to obtain a password-recovery token. When a token comes back,
 * it opens the change-password fragment in the popup container and passes the token and an
 * expired-reset flag to it. Otherwise the auth result goes to the activity's failure handler, and
 * this function waits for that handler to finish.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun runResetExpiredPassword(activity: LoginActivity, resetExpirePassword: LoginActivity.ResetExpiredPassword) {
        val authentication: Authentication? = activity.authentication
        val auth: ServerDetails.Auth? = authentication?.authenticateWithExpiredCredentials(
            resetExpirePassword.userName, resetExpirePassword.password
        )
        // A token counts only when the result reports success, so a null auth, a failed auth or an
        // empty token all lead to the failure branch.
        val passwordRecoveryToken = auth?.takeIf{ it.isSuccess }?.accessToken
        if(passwordRecoveryToken.isNullOrEmpty())
            // get() blocks until failure handling finishes, and any exception it throws is only
            // printed.
            try{activity.handleAuthFailure(auth).get()} catch(e: Exception){
                e.printStackTrace()
            }
        else{
            // Building the fragment and committing it run on the main dispatcher within the
            // activity's lifecycle scope.
            activity.lifecycleScope.launch((Dispatchers.Main)){
                ChangePasswordFragment().also{
                    fragment->Bundle().also{
                        args->
                        args.putString("PasswordRecoveryToken", passwordRecoveryToken)
                        args.putBoolean("PasswordResetExpired", true)
                    }.also{
                        fragment.arguments = it
                    }
                    fragment.lifecycle.addObserver(
                        LoginActivity.FragmentLifeCycleObserver(fragment,
                            activity.overlayHandler)
                    )
                    // Passes the listener as a WeakReference, so the fragment does not keep the
                    // activity's listener strongly reachable.
                    fragment.setCustomArgs(
                        ChangePasswordFragment::class.java.simpleName,
                        WeakReference(activity.fragmentListener)
                    )
                    activity.supportFragmentManager.run{
                        beginTransaction()
                            .add(R.id.popupFragmentContainer, fragment, fragment.name)
                    }.also{
                        it.commit()
                    }
                }
            }
        }
    }
