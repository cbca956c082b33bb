/*
 * Hosts LockPatternFragment to set up, edit or verify the pattern lock, with the mode chosen by
 * "EditModeExtra". The fragment reports back through onFragmentInteraction, which turns each
 * action into an activity result. Cancel gives RESULT_CANCELED and forgot gives
 * forgotPasswordResult. A finished pattern gives RESULT_OK with the hash, which is saved and
 * verified through PatternLockManager. Back only leaves once a pattern exists.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calvelia.nfresponder.apis.R
import java.lang.ref.WeakReference
import app.lock.PatternLockManager
import requestcodes.RequestCodeGenerator

/**
 * Activity for setting up or editing the pattern lock fragment.
 * Handles pattern creation, editing, and verification logic.
 */
class LockPatternActivity : AppCompatActivity(), FragmentLauncher {
    companion object {
        /**
         * Result code returned when the user picks "forgot password". Callers compare it against
         * this same value.
         */
        val forgotPasswordResult: Int = RequestCodeGenerator.requestCodeFor("4got")

        /**
         * With CLEAR_TOP and SINGLE_TOP, an existing instance in the task is brought to the front
         * with the activities above it cleared. That instance then gets the intent through
         * onNewIntent instead of being created again.
         */
        fun createEditIntent(context: Context): Intent {
            return (Intent(context, LockPatternActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                .putExtra("EditModeExtra", true)
        }

        fun createSetupIntent(context: Context): Intent {
            return (Intent(context, LockPatternActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                .putExtra("EditModeExtra", false)
        }
    }

    private val controllerLazy: PatternLockManager by lazy { getController() }
    /**
     * Read once in onCreate. A missing intent or extra gives false.
     */
    private var editMode: Boolean = false

    private fun getController(): PatternLockManager {
        return PatternLockManager.getInstance()
    }

    private fun showSetupFragment() {
        // Non-edit launches set up a pattern while none is set, and verify it once one is.
        val fragment = if (controllerLazy.needsPatternSetup(this)) LockPatternFragment().withSetupMode(false)
            else LockPatternFragment().withVerifyMode()
        // The weak reference does not keep this activity from being garbage collected while the
        // fragment holds it.
        fragment.setCustomArgs("LOCK_PATTERNS_SCREEN", WeakReference(this))

        supportFragmentManager.beginTransaction()
            .add(
                R.id.activity_lock_screen_setup, fragment,
                "LOCK_PATTERNS_SCREEN"
            )
            .addToBackStack("LOCK_PATTERNS_SCREEN")
            .commit()
    }

    private fun showEditFragment() {
        val patternKey = controllerLazy.getPatternKey(this)

        // A stored pattern is replaced by a newly drawn one. A blank key means there is nothing to
        // edit, so the activity finishes without setResult, and the caller receives RESULT_CANCELED.
        if (patternKey.isNotBlank()) {
            val fragment = LockPatternFragment().withSetupMode(false)
            fragment.setCustomArgs("LOCK_PATTERNS_SCREEN", WeakReference(this))

            supportFragmentManager.beginTransaction()
                .add(
                    R.id.activity_lock_screen_setup, fragment,
                    "LOCK_PATTERNS_SCREEN"
                )
                .addToBackStack("LOCK_PATTERNS_SCREEN")
                .commit()
        } else {
            finish()
        }
    }

    /**
     * Later setResult calls replace earlier ones, so the last call before finish decides what the
     * caller receives.
     */
    override fun onFragmentInteraction(fragment: Fragment, action: String, data: Bundle?) {
        val resultData = Intent()

        when (action) {
            "OnPatternCancelled" -> {
                setResult(RESULT_CANCELED)
                finish()
            }

            "OnPatternForgotPassword" -> {
                setResult(forgotPasswordResult)
                finish()
            }

            "OnPatternFinished" -> {
                val patternHash = data?.getString("CorrectPatternHash")

                // With data present, RESULT_OK is set with the hash, which may still be null, and
                // a match flag.
                if (data != null) {
                    setResult(
                        RESULT_OK,
                        resultData.putExtra("PatternHashExtra", patternHash)
                            .putExtra("MatchExtra", true)
                    )
                }

                // For a missing or blank hash, setup and verify mode finishes with RESULT_OK and a
                // match. Edit mode returns and leaves the screen open.
                if (patternHash.isNullOrBlank()) {
                    if (!editMode && action == "OnPatternFinished") {
                        setResult(RESULT_OK, resultData.putExtra("MatchExtra", true))
                        finish()
                    }
                    return
                }

                // A non-blank hash means data was present, so the RESULT_OK set above with this
                // hash stays in place.
                val controller = controllerLazy
                controller.savePatternKey(this, patternHash)
                controller.verifyPattern(this, patternHash)
                finish()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun getResources(): Resources {
        // Uses the application's resources once the application is available, and the activity's
        // own resources before then.
        return application?.resources ?: super.getResources()
    }

    override fun onBackPressed() {
        // While a pattern still has to be set up, Back does nothing, so this screen cannot be left
        // without a pattern.
        if (!controllerLazy.needsPatternSetup(this)) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locked to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_lock_screen_setup)

        editMode = intent?.getBooleanExtra("EditModeExtra", false) ?: false

        if (editMode) {
            showEditFragment()
        } else {
            showSetupFragment()
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }
}
