/*
 * Shows a lock pattern screen that either checks a drawn pattern against the stored one or sets up
 * a new pattern by having it drawn twice. withSetupMode or withVerifyMode put the mode into the
 * arguments, and onCreateView reads them to set up the title, the buttons and a listener on the
 * pattern view. The inner listener rejects drawings of fewer than four dots and sends the rest to
 * the verify or setup handler, depending on mode. The setup handler moves through Stage by
 * comparing pattern hashes. Every outcome goes to the host as a named callInteractionListener
 * event, and the fragment finishes itself.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.utils.views.ConnectPatternView
import app.lock.PatternLockManager
import util2.resolve

class LockPatternFragment : CustomArgsFragment() {

    companion object {}

    /**
     * Changes only in setup mode, and picks the title text through getStageMessage.
     */
    private var stage: Stage = Stage.NONE
    /**
     * Hash of the first setup drawing, which the second drawing must match. It is overwritten
     * whenever a drawing arrives in NONE or PATTERN_RETYPE_MISMATCH.
     */
    private var firstPatternHash: String? = null

    /**
     * Set in onCreateView from the "Wrong pattern wording" argument, or from the string resource
     * when that argument is missing or empty.
     */
    private var wrongPatternWording: String = ""

    // 0 = verify an existing pattern, 1 = set up a new pattern
    private var mode: Int = -1
    private var titleView: TextView? = null
    private val patternHasher by lazy { PatternLockManager.getInstance() }

    /**
     * Example: the first drawing moves NONE to FIRST_DRAWN_PATTERN. A matching second drawing
     * reports the hash and finishes. A different second drawing gives PATTERN_RETYPE_MISMATCH, and
     * the next drawing then counts as a new first one.
     */
    private fun onSetupPatternDrawn(result: ArrayList<Int>) {
        val hash: String = patternHasher.hashPattern(result)
        when (stage) {
            Stage.NONE, Stage.PATTERN_RETYPE_MISMATCH -> {
                stage = Stage.FIRST_DRAWN_PATTERN
                firstPatternHash = hash
            }

            Stage.FIRST_DRAWN_PATTERN -> {
                if (firstPatternHash != null && firstPatternHash == hash) {
                    stage = Stage.PATTERN_RETYPE_VERIFIED
                    callInteractionListener("OnPatternFinished", Bundle().apply {
                        putString("CorrectPatternHash", firstPatternHash)
                    })
                    finishFragment()
                    // Returns early so the title is not updated on a fragment that is finishing.
                    return
                } else
                    stage = Stage.PATTERN_RETYPE_MISMATCH
            }

            Stage.PATTERN_RETYPE_VERIFIED -> {}
        }
        titleView?.text = getStageMessage(stage)
    }

    /**
     * Gives up quietly when the fragment is detached, because verifyPattern needs the activity.
     */
    private fun onVerifyPatternDrawn(result: ArrayList<Int>) {
        val activity = activity ?: return
        val hash = patternHasher.hashPattern(result)

        if (patternHasher.verifyPattern(activity, hash)) {
            callInteractionListener("OnPatternFinished")
            finishFragment()
        } else {
            // A wrong drawing only shows a toast; the screen stays open for another try.
            Toast.makeText(activity, wrongPatternWording, Toast.LENGTH_SHORT).show()
        }
    }

    private fun getStageMessage(stage: Stage): String {
        return when (stage) {
            // Mode -1 also falls through to the draw prompt.
            Stage.NONE -> if (mode == 1) {
                resolve(R.string.pleaseSetUpAPassCode)
            } else {
                resolve(R.string.drawPattenWording)
            }

            Stage.FIRST_DRAWN_PATTERN -> resolve(R.string.drawPatternOnceModeWording)
            Stage.PATTERN_RETYPE_VERIFIED -> resolve(R.string.drawPatternCorrectWording)
            Stage.PATTERN_RETYPE_MISMATCH -> resolve(R.string.drawPatternMismatchWording)
        }
    }

    override fun back(): Boolean {
        // The host's listener can consume back; if it returns false, the base class handles it.
        return callInteractionListener("OnPatternCancelled") || super.back()
    }

    fun withSetupMode(isCancelButtonEnabled: Boolean): LockPatternFragment {
        // Replaces any earlier arguments, so only the last with... call takes effect.
        setArguments(Bundle().apply {
            putInt("ModeExtra", 1)
            putBoolean("CancelButtonEnabled", isCancelButtonEnabled)
        })
        return this
    }

    fun withVerifyMode(): LockPatternFragment {
        // Leaves out CancelButtonEnabled, so onCreateView's default of true shows the cancel
        // button.
        setArguments(Bundle().apply {
            putInt("ModeExtra", 0)
        })
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.lock_pattern_layout, container, false)
        titleView = view.findViewById(R.id.lockPatternScreenTitle)
        var showCancelButton: Boolean = true

        // Without arguments, mode stays -1 and the listener then ignores every valid drawing.
        arguments?.also {
            mode = it.getInt("ModeExtra", -1)
            showCancelButton = it.getBoolean("CancelButtonEnabled", true)
            wrongPatternWording = it.getString("Wrong pattern wording", "")
        }
        if (wrongPatternWording.isEmpty()) {
            wrongPatternWording = resolve(R.string.wrongPatternWording)
        }

        val connectView = view.findViewById<ConnectPatternView>(R.id.lockPatternConnectView)
        connectView.setOnConnectPatternListener(PatternViewListener(connectView))

        val cancelButton = view.findViewById<View>(R.id.patternBackButton)
        cancelButton.visibility = if (showCancelButton) View.VISIBLE else View.GONE

        if (showCancelButton) {
            cancelButton.setOnClickListener {
                finishFragment()
                callInteractionListener("OnPatternCancelled")
            }
        } else {
            // A hidden cancel button still gets a click listener, but it does nothing.
            cancelButton.setOnClickListener { }
        }

        val forgotPasswordButton = view.findViewById<View>(R.id.patternForgotPasswordButton)
        // Shown only in verify mode.
        forgotPasswordButton.visibility = if (mode == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        forgotPasswordButton.setOnClickListener {
            finishFragment()
            callInteractionListener("OnPatternForgotPassword")
        }

        titleView?.text = getStageMessage(Stage.NONE)

        return view
    }

    private inner class PatternViewListener(private val connectView: ConnectPatternView) :
        ConnectPatternView.ConnectPatternListener {

        override fun onPatternStarted() {}

        override fun onPatternProgress() {}

        override fun onPatternCleared() {
            connectView.clearPattern()
        }

        override fun onPatternDetected(result: ArrayList<Int>) {
            // Example: a three-dot drawing only shows the minimum-dots toast with 4. Nothing is
            // hashed and the drawing is not cleared.
            if (result.size >= 4) {
                when (mode) {
                    0 -> onVerifyPatternDrawn(result)
                    1 -> onSetupPatternDrawn(result)
                }

                // Skips clearing once the fragment is no longer visible.
                if (isVisible) {
                    connectView.clearPattern()
                }

            } else {
                Toast.makeText(
                    activity,
                    resolve(
                        R.string.lockPatternMinimumDotsErrorFormat,
                        4
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    /**
     * Setup progress: no drawing yet, first drawing stored, second drawing matched, or second
     * drawing differed.
     */
    enum class Stage {
        NONE,
        FIRST_DRAWN_PATTERN,
        PATTERN_RETYPE_VERIFIED,
        PATTERN_RETYPE_MISMATCH
    }
}
