/*
 * Keeps boolean flags in two separate PrefsStore instances, one for configs and one for
 * permissions. Each flag is keyed by its integer id turned into a string, and ids that were never
 * set read as false.
 */
package app.store

import android.content.Context
import app.secure.storage.PrefsStore
import app.work.SuspendableWorker
import org.koin.core.component.KoinComponent

class ConfigStore(private val context: Context): SuspendableWorker, KoinComponent {

    private val configDataStore = PrefsStore(context, "DataStoreRepoConfigs")
    private val permissionDataStore = PrefsStore(context, "DataStoreRepoPermissions")



    override suspend fun runCycle() {

    }

    fun isConfigEnabled(config: Int): Boolean = configDataStore.getBoolean(config.toString(), false)

    fun isPermissionEnabled(permission: Int): Boolean = permissionDataStore.getBoolean(permission.toString(), false)

    fun setConfig(config: Int, flagCheck: Boolean) {

        configDataStore.put(config.toString(), flagCheck)
    }

    fun setPermission(permission: Int, flagCheck: Boolean) {

        permissionDataStore.put(permission.toString(), flagCheck)
    }

    /**
     * On shutdown, both stores are cleared, configs first and then permissions.
     */
    override suspend fun shutdown() {
        configDataStore.clear()
        permissionDataStore.clear()
    }

}
