/*
 * Stores the current version code under "PREV_VERSION" and a fixed 3 under "CredentialGeneration",
 * ignoring storage failures.
 */
package zs

import android.content.Context
import app.secure.storage.PreferenceStore

public object VersionReporter {
    public fun reportVersion(context: Context) {
        try {
            PreferenceStore.putInt(context, "PREV_VERSION", AppVersionInfo.getVersionCode())
            PreferenceStore.putInt(context, "CredentialGeneration", 3)
        } catch (e: Exception) {
        }
    }
}
