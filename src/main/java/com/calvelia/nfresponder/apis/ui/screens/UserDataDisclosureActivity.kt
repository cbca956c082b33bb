/*
 * Shows the data-use disclosure that SplashActivity routes to until it has been accepted. The
 * texts come from string resources formatted with the app name. The accept button's enabled state
 * follows whether all five consent checkboxes are ticked. Accepting stores a flag in a private
 * preferences file, then opens the permissions or bootstrap screen with the incoming launch
 * bundle. isDisclosureAccepted reads that flag for SplashActivity, and resetDisclosure clears it.
 * Declining only closes the screen, so the flag stays false and routing sends the user here again.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvelia.nfresponder.apis.R
import app.permissions.PermissionChecker
import util2.StringResolver
import androidx.core.text.HtmlCompat
class UserDataDisclosureActivity : AppCompatActivity() {

    /**
     * Every id listed here gets a change listener and counts in areAllCheckboxesChecked, so adding
     * one here makes it required for accepting.
     */
    private val checkboxIds = listOf(
            R.id.dataSensitivityDisclosureMessageLocationCheckbox,
            R.id.dataSensitivityDisclosureMessageMediaCheckbox,
            R.id.dataSensitivityDisclosureMessageCameraCheckbox,
            R.id.dataSensitivityDisclosureMessageAudioCheckbox,
            R.id.dataSensitivityDisclosureMessageInventoryCheckbox,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_user_data_disclosure)

        if("com.calvelia.nfresponder.apis".contains("com.calvelia.nfresponder.apis")){
            findViewById<ImageView>(R.id.disclosureImageView).setBackgroundColor(getColor(R.color.brandingColor))
        }
        // The title and the start and end messages are parsed as HTML, while the five item texts
        // below are set as plain strings.
        findViewById<TextView>(R.id.dataSensitivityDisclosureTitle).text = fromHtmlText(
                StringResolver.getString(
                        this,
                        R.string.dataSensitivityDisclosureTitle,
                        StringResolver.getString(this, R.string.app_name)
                )
        )

        // The format string receives the app name twice.
        findViewById<TextView>(R.id.dataSensitivityDisclosureMessageStart).text = fromHtmlText(
                StringResolver.getString(
                        this,
                        R.string.dataSensitivityDisclosureMessageStart,
                        StringResolver.getString(this, R.string.app_name),
                        StringResolver.getString(this, R.string.app_name)
                )
        )

        val mEndMessageTextView = findViewById<TextView>(R.id.dataSensitivityDisclosureMessageEnd)
        // Receives the app name plus the support address twice. LinkMovementMethod makes links in
        // the parsed HTML clickable.
        mEndMessageTextView.text = fromHtmlText(
                StringResolver.getString(
                        this,
                        R.string.dataSensitivityDisclosureMessageEnd,
                        StringResolver.getString(this, R.string.app_name),
                        com.applanga.android.Applanga.getString(this, R.string.support_email),
                        com.applanga.android.Applanga.getString(this, R.string.support_email)
                )
        )
        mEndMessageTextView.movementMethod = LinkMovementMethod.getInstance()

        findViewById<TextView>(R.id.dataSensitivityDisclosureMessageLocationTextView).text = StringResolver.getString(
                this,
                R.string.dataSensitivityDisclosureMessageLocation,
                StringResolver.getString(this, R.string.app_name)
        )

        findViewById<TextView>(R.id.dataSensitivityDisclosureMessageMediaTextView).text = StringResolver.getString(
                this,
                R.string.dataSensitivityDisclosureMessageMedia,
                StringResolver.getString(this, R.string.app_name)
        )

        findViewById<TextView>(R.id.dataSensitivityDisclosureMessageCameraTextView).text = StringResolver.getString(
                this,
                R.string.dataSensitivityDisclosureMessageCamera,
                StringResolver.getString(this, R.string.app_name)
        )

        findViewById<TextView>(R.id.dataSensitivityDisclosureMessageAudioTextView).text = StringResolver.getString(
                this,
                R.string.dataSensitivityDisclosureMessageAudio,
                StringResolver.getString(this, R.string.app_name)
        )

        findViewById<TextView>(R.id.dataSensitivityDisclosureMessageInventoryTextView).text = StringResolver.getString(
                this,
                R.string.dataSensitivityDisclosureMessageInventory,
                StringResolver.getString(this, R.string.app_name)
        )

        findViewById<Button>(R.id.dataSensitivityDisclosureAcceptButton).let {
            it.text = StringResolver.getString(
                    this,
                    R.string.dataSensitivityDisclosureAcceptButton,
                    StringResolver.getString(this, R.string.app_name)
            )

            // Set tint color
            val tintColor = it.context.resources.getColorStateList(R.color.user_data_accept_tint, null)
            it.compoundDrawableTintList = tintColor

            it.setOnClickListener {
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so isDisclosureAccepted returns true right away in this process.
                it.context.getSharedPreferences(localStorageName, Context.MODE_PRIVATE).edit().putBoolean(localStorageAccept, true).apply()
                // Makes the same choice as SplashActivity: the permissions screen when a location
                // prompt is needed, otherwise bootstrap. The launch bundle from this activity's
                // own intent is forwarded.
                if(PermissionChecker(this).needsLocationPrompt()) {
                    startActivity(
                        IntentHelper.withLaunchBundle(
                            IntentHelper
                                .createPermissionsIntent(this@UserDataDisclosureActivity)
                                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            IntentHelper.getLaunchBundle(intent)
                        )
                    )
                } else {
                    startActivity(
                        IntentHelper.withLaunchBundle(
                            IntentHelper
                                .createBootstrapIntent(this@UserDataDisclosureActivity)
                                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            IntentHelper.getLaunchBundle(intent)
                        )
                    )
                }
                // Finishing removes the disclosure from the back stack once the next screen is
                // started.
                finish()
            }

            findViewById<Button>(R.id.dataSensitivityDisclosureDeclineButton).let {
                it.text = StringResolver.getString(
                        this,
                        R.string.dataSensitivityDisclosureDeclineButton,
                        StringResolver.getString(this, R.string.app_name)
                )

                it.setOnClickListener {
                    // Declining leaves the acceptance flag unwritten.
                    finish()
                }
            }

            // Any checkbox change re-evaluates all of them, so unticking one disables accept
            // again. Until the first change, the button keeps whatever enabled state it had when
            // inflated.
            checkboxIds.forEach {
                findViewById<CheckBox>(it).setOnCheckedChangeListener { checkBox, _ ->
                    findViewById<Button>(R.id.dataSensitivityDisclosureAcceptButton).isEnabled = areAllCheckboxesChecked()
                }
            }

        }
    }

    private fun areAllCheckboxesChecked():Boolean {
        // find returns the first unchecked box, and null means all are checked. An empty id list
        // would also give true.
        return  checkboxIds.find{ !findViewById<CheckBox>(it).isChecked } == null
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    fun fromHtmlText(string: String): Spanned {
        return HtmlCompat.fromHtml(string, 63)
    }
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super<AppCompatActivity>.onCreateView(name, context, attrs)
    }

    companion object {
        /**
         * Returns false when the flag was never written or has been cleared.
         */
        fun isDisclosureAccepted(context: Context):Boolean {
            return context.getSharedPreferences(localStorageName, Context.MODE_PRIVATE).getBoolean(
                localStorageAccept, false)
        }

        fun resetDisclosure(context: Context) {
            // Clears the whole preferences file, so the disclosure is asked for again on the next
            // routing.
            context.getSharedPreferences(localStorageName, Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
        /**
         * Name of the private preferences file that holds the acceptance flag.
         */
        private const val localStorageName = "UserDataDisclosureActivity"
        private const val localStorageAccept = "UserDataDisclosureAccepted"
    }
}
