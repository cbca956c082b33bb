/*
 * Shows a dialog-style activity that asks for a password to cancel SOS and returns the password to
 * the caller. It starts with a cancelled result. The OK button and the keyboard's Enter or Go
 * action both finish with result code 10 and the typed text under "Password". The Close button
 * finishes without changing the cancelled result.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import util2.resolveString

/**
 * cancel sos popup activity
 */
class SosCancelActivity : Activity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sos_cancel_dialogue)

        findViewById<TextView>(R.id.panicStateCancelDialogueHeader).setText(resolveString(R.string.cancelSos))

        val passwordText = findViewById<EditText>(R.id.panicStateCancelSosPassword)
        passwordText.hint = resolveString(R.string.enterPassword)
        passwordText.setOnEditorActionListener(ConfirmListener())

        with(findViewById<Button>(R.id.panicStateCancelDialogueClose)) {
            setOnClickListener(CloseListener())
            text = resolveString(R.string.close)
        }

        with(findViewById<Button>(R.id.panicStateCancelDialogueOk)) {
            text = resolveString(R.string.ok)
            setOnClickListener(ConfirmListener())
        }

        // This is set as the default, so Close, the back button or any finish other than a confirm
        // reports cancelled to the caller.
        setResult(RESULT_CANCELED)
    }

    override fun onCreateView(name: String?, context: Context?, attrs: AttributeSet?): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    /**
     * The text is read when the user confirms and may be empty; code 10 together with the extra is
     * what the caller receives on confirm.
     */
    private fun finishWithPassword() {
        setResult(10, (Intent()).putExtra(
            "Password",
            findViewById<EditText>(R.id.panicStateCancelSosPassword).text.toString()
        ))
        finish()
    }

    private inner class CloseListener : View.OnClickListener {
        override fun onClick(v: View) {
            finish()
        }
    }

    /**
     * Gives the OK button and the password field's editor action one confirm path; each is
     * attached as its own instance.
     */
    private inner class ConfirmListener : View.OnClickListener, TextView.OnEditorActionListener  {
        override fun onClick(v: View) {
            finishWithPassword()
        }

        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

            // IME_NULL covers Enter from a hardware keyboard, and IME_ACTION_GO covers the Go key
            // on the soft keyboard. Returning true consumes the event; any other action returns
            // false, leaving it to the default handling.
            return if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_GO)) {
                finishWithPassword()
                true

            } else false
        }

    }

    @Suppress("KDocMissingDocumentation")
    companion object
}
