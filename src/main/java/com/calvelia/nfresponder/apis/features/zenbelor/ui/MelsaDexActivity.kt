/*
 * Shows the channel picker and hands a Channel back to its caller, either picked on the screen or
 * created through CreateGroupActivity launched for a result. Both paths meet in finishWithResult,
 * which returns RESULT_OK with the channel under "RESULT_CHANNEL". Result code 12 from the create
 * flow finishes this screen with no result.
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
import androidx.activity.result.contract.ActivityResultContracts
import com.calvelia.nfresponder.apis.features.channels.model.Channel

class MelsaDexActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so that registration happens at construction, before
     * the activity is started, as the Activity Result API requires. Any other result code, such as
     * RESULT_CANCELED from system back, matches no branch and leaves this screen open.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when(result.resultCode) {
            Activity.RESULT_OK -> {
                // A missing data intent or channel extra skips let, so the screen stays open
                // despite RESULT_OK.
                result.data?.getParcelableExtra<Channel>("RESULT_CHANNEL")?.let { channel ->
                    //Channel successfully created. Report it back to the parent
                    finishWithResult(channel)
                }
            }
            12 -> {
                //Channel creation cancelled, finish this screen
                finish()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MelsaDexScreen(
                onBackClicked = {
                    finish()
                },
                onOpenChatRequested = ::finishWithResult,
                openCreateGroupScreen = {
                    resultLauncher.launch(CreateGroupActivity.createIntent(this))
                }
            )
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    private fun finishWithResult(channel: Channel) {
        Intent().apply {
            putExtra("RESULT_CHANNEL", channel)
        }.let { resultIntent ->
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    companion object IntentFactory {

        fun createIntent(context: Context) = Intent(context, MelsaDexActivity::class.java)
    }
}
