/*
 * Hosts the edit-group Compose screen for one channel type and entity id passed as intent extras.
 * Callers should build the intent with createIntent so the extra keys match what onCreate reads.
 * The screen's back callback finishes the activity, and its result callback sets RESULT_OK.
 */
package com.calvelia.nfresponder.apis.features.editgroup.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class EditGroupActivity: ComponentActivity() {
    companion object {
        fun createIntent(context: Context, channelType: String, entityId: Long): Intent {
            return Intent(context, EditGroupActivity::class.java).apply {
                putExtra("EXTRA_CHANNEL_TYPE", channelType)
                putExtra("EXTRA_ENTITY_ID", entityId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Extract arguments from intent
        val channelType = intent.getStringExtra("EXTRA_CHANNEL_TYPE") 
            ?: throw IllegalArgumentException("Channel type is required")
        // A missing id falls back to 0, whereas a missing channel type throws and stops the
        // activity from starting.
        val entityId = intent.getLongExtra("EXTRA_ENTITY_ID", 0L)

        setContent {
            EditGroupScreen(
                goBack = { finish() },
                channelType = channelType,
                entityId = entityId,
                onResult = { setResult(Activity.RESULT_OK) }
            )
        }
    }

    /**
     * The base context passes through Applanga.v, and the returned context is attached in place of
     * newBase.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

}
