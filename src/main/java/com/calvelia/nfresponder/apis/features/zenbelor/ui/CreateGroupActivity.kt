/*
 * Hosts the group-creation Compose screen and turns its three callbacks into activity results for
 * whoever launched it. A chosen channel comes back as RESULT_OK with the channel under
 * "RESULT_CHANNEL". Closing the whole flow comes back as result code 12. Plain back finishes with
 * no result set.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class CreateGroupActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // onBack sets no result, so the caller receives Activity.RESULT_CANCELED (0), which
            // MelsaDexActivity ignores, and it stays open.
            CreateGroupScreen(
                onBack = { finish() },
                onOpenChatRequested = { channel ->
                    Intent().apply {
                        // Key must match the one MelsaDexActivity reads.
                        putExtra("RESULT_CHANNEL", channel)
                    }.let { resultIntent ->
                        setResult(Activity.RESULT_OK, resultIntent)
                        // setResult runs before finish() so that the launcher receives the
                        // channel.
                        finish()
                    }
                },
                onCloseFlow = {
                    //Forward the cancel operation to the parent.
                    val RESULT_CANCEL = 12 //Custom result code on which the parent finishes as well
                    setResult(RESULT_CANCEL)
                    finish()
                }
            )
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    companion object IntentFactory {
        fun createIntent(context: Context) = Intent(context, CreateGroupActivity::class.java)
    }
}
