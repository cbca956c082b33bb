/*
 * Reads the "config" and "reasons" extras from the launching intent, passes them as Koin
 * parameters to CancelSosViewModel, and renders CancelSosScreen. The screen's success callback
 * sets RESULT_OK before finishing, while its close callback finishes without a result. Applanga
 * wraps the base context and is told of each inflated view.
 */
package com.calvelia.nfresponder.apis.model.panic.ui

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

internal class CancelSosActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val config = intent.getStringExtra("config")
        val reasons = intent.getStringExtra("reasons") ?: ""

        // The config goes through CancelSosConfig.fromValue, so a missing extra becomes PASSWORD
        // and an unknown code throws when the view model is first created.
        val viewModel: CancelSosViewModel by viewModel {
            parametersOf(
                CancelSosConfig.fromValue(config),
                reasons
            )
        }
        
        setContent {
            CancelSosScreen(
                viewModel = viewModel,
                onSuccess = ::finishWithSuccess,
                onClose = ::closeActivity,
            )
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    private fun finishWithSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Without setResult, the caller gets the default canceled result.
     */
    private fun closeActivity() {
        finish()
    }

    companion object
}
