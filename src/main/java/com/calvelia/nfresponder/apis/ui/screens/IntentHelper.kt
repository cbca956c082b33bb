/*
 * Builds the Intents and Bundles that open the app's activities and screens, and reads and writes
 * one boolean preference. Screen navigation goes through MainActivity with a go-to-screen action
 * plus a screen name, mission id, notification flag and an optional fragment parameter bundle. The
 * other helpers target the bootstrap, panic, disclosure and permissions activities with single-top
 * or new-task flags. Launch data travels under the "LaunchBundleExtra" key: withLaunchBundle and
 * createPanicMainIntent write it, and getLaunchBundle reads it back.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.calvelia.nfresponder.apis.features.bootstrap.screens.BootstrapActivity
import com.calvelia.nfresponder.apis.features.permissions.ui.PermissionsActivity
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames

object IntentHelper {

    /**
     * With a null bundle the intent comes back unchanged; otherwise putExtra returns the same
     * intent with the extra attached, and a null intent gives null either way.
     */
    fun withLaunchBundle(intent: Intent?, bundle: Bundle?): Intent? {
        return bundle?.let {
            intent?.putExtra("LaunchBundleExtra", it)
        } ?: intent
    }

    fun createTestMessageBundle(orgId: Long, userId: Long, messageId: Long): Bundle {
        return Bundle().apply {
            putLong("OrgIdExtra", orgId)
            putLong("UserIdExtra", userId)
            putLong("TestMessageIdExtra", messageId)
        }
    }

    /**
     * Shares the org and user keys with createTestMessageBundle and differs only in the third key,
     * which holds missionId under the incident key.
     */
    fun createIncidentBundle(orgId: Long, userId: Long, missionId: Long): Bundle {
        return Bundle().apply {
            putLong("OrgIdExtra", orgId)
            putLong("UserIdExtra", userId)
            putLong("IncidentIdExtra", missionId)
        }
    }

    /**
     * An empty launch bundle is treated as absent, so callers get either null or a bundle with at
     * least one entry.
     */
    fun getLaunchBundle(intent: Intent?): Bundle? {
        return intent?.getBundleExtra("LaunchBundleExtra")?.let {
            // if there is such bundle that is not empty, use it
            if (it.isEmpty) null
            else it
        }
    }

    fun createBootstrapIntent(context: Context): Intent {
        return (Intent(context, BootstrapActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    /**
     * The fixed ParametersBundle tells PanicActivity to begin with "CountdownEnd"; NEW_TASK allows
     * starting it from a non-activity context.
     */
    fun createPanicIntent(context: Context): Intent {
        return (Intent(context, PanicActivity::class.java))
            .apply { putExtra("ParametersBundle", Bundle().apply { putString("BeginWith", "CountdownEnd") }) }
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * CLEAR_TOP removes any activities above an existing MainActivity instead of stacking a new
     * one.
     */
    fun createMainIntent(context: Context): Intent {
        return (Intent(context, MainActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * Adds only SINGLE_TOP, so a MainActivity already on top receives the intent rather than a new
     * instance being created.
     */
    fun createMainNewTaskIntent(context: Context): Intent {
        return (Intent(Intent(context, MainActivity::class.java)))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun createPanicMainIntent(context: Context, immediately: Boolean): Intent {
        return (Intent(context, MainActivity::class.java))
            .putExtra(
                "LaunchBundleExtra",
                Bundle().apply {
                    // The panic value is "now" when immediately is true, otherwise "Sometime".
                    putString("panic", if (immediately) "now" else "Sometime")
                }
            )
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    }

    fun createReporterScreenIntent(context: Context, argumentsBundle: Bundle): Intent {
        // Built on the CLEAR_TOP main intent, with mission id 0 and fromNotification false, so the
        // reporter screen opens without a mission.
        return (createMainIntent(context).setAction("com.calvelia.nfresponder.apis.ACTION_GO_TO_SCREEN"))
            .putExtra("ScreenNameExtra", ScreenNames.REPORTER.name)
            .putExtra("MissionIdExtra", 0)
            .putExtra("fromNotificationExtra", false)
            .putExtra("FragmentParamsExtra", argumentsBundle)
    }

    fun createScreenIntent(
        context: Context, screenName: ScreenNames, missionId: Long,
        fromNotification: Boolean, argumentsBundle: Bundle? = null
    ): Intent {
        // Built on the SINGLE_TOP main intent; FragmentParamsExtra is added only when a bundle is
        // supplied.
        return (createMainNewTaskIntent(context).setAction("com.calvelia.nfresponder.apis.ACTION_GO_TO_SCREEN"))
            .putExtra("ScreenNameExtra", screenName.name)
            .putExtra("MissionIdExtra", missionId)
            .putExtra("fromNotificationExtra", fromNotification)
            .apply {
                if (argumentsBundle != null) {
                    putExtra("FragmentParamsExtra", argumentsBundle)
                }
            }
    }

    /**
     * Create an intent to launch the User Consent Disclosure screen.
     */
    fun createUserDataDisclosureIntent(context: Context): Intent {
        return (Intent(context, UserDataDisclosureActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    /**
     * Create an intent to launch the Permissions screen with single top flags.
     *
     * @param context the context to create the Intent from
     * @return the permissions screen intent
     */
    fun createPermissionsIntent(context: Context): Intent {
        return (Intent(context, PermissionsActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    /**
     * gets autostart preference
     */
    fun isAutoStartEnabled(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("prefs_auto_start_sos", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("key_auto_start_sos", false)
    }

    /**
     * creates panic intent for top screen only
     */
    fun createPanicTopIntent(context: Context): Intent {
        // setFlags replaces all flags rather than adding them, and unlike createPanicIntent no
        // ParametersBundle is attached.
        return Intent(context, PanicActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        )
    }

    /**
     * sets autostart preference
     */
    fun setAutoStartEnabled(context: Context, can: Boolean) {
        // Uses the same file and key as isAutoStartEnabled; apply writes to disk in the
        // background, but a later read in the same process sees the new value.
        val sharedPref = context.getSharedPreferences("prefs_auto_start_sos", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean("key_auto_start_sos", can)
        editor.apply()
    }

    fun startResponderScreen(
        context: Context,
        orgId: Long,
        userId: Long,
        missionId: Long,
        fromNotification: Boolean
    ) {
        // When the responder role is disabled the method does nothing and reports nothing.
        if (PermissionProfileResolver().isResponderRoleEnabled) {
            val intent = createScreenIntent(
                context,
                ScreenNames.RESPONDER,
                missionId,
                fromNotification
            )
            val bundle = createIncidentBundle(orgId, userId, missionId)
            // The incident bundle also carries the notification flag so the responder fragment can
            // read it from its own parameters.
            bundle.putBoolean("FromNotification", fromNotification)
            intent.putExtra("FragmentParamsExtra", bundle)
            // Assigning flags overwrites the SINGLE_TOP set by createMainNewTaskIntent, adding
            // NEW_TASK because the context may not be an activity.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
