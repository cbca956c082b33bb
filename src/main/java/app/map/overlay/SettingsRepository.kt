/*
 * Stores map settings in a preference store: the selected radio button id, and on/off flags keyed
 * by the text of string resources.
 */
package app.map.overlay

import android.content.Context
import androidx.annotation.StringRes
import com.calvelia.nfresponder.apis.R
import app.secure.storage.PrefsStore
import app.work.SuspendableWorker

class SettingsRepository(private val context: Context) : SuspendableWorker {
    private val settings = PrefsStore(context, "SettingsRepo")

    /**
     * Defaults to the streets button when nothing is saved.
     */
    val checkedButtonId: Int get() =  settings.getInt(
        "checkedRadioGroupButton",
        R.id.streetsRadioButton
    )

    fun setSettingEnabled(@StringRes key: Int, enabled: Boolean){
        settings.put(context.getString(key), enabled)
    }

    fun setCheckedButtonId(buttonId: Int){
        settings.put("checkedRadioGroupButton", buttonId)
    }

    /**
     * Reads under the same resolved text that setSettingEnabled writes under, and unset flags read
     * as false.
     */
    fun isSettingEnabled(@StringRes key: Int): Boolean =
        settings.getBoolean(context.getString(key), false)

    override suspend fun shutdown() {
        settings.clear()
    }
    override suspend fun runCycle() = Unit

    companion object
}
