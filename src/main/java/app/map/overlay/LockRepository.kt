/*
 * Keeps the map lock state in private shared preferences: whether the map is locked, the text
 * shown for the locked target, and the locked marker stored as Gson JSON. Each worker cycle
 * unlocks the map and resets the text and marker, while shutdown wipes the whole file.
 */
package app.map.overlay

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.model.MarkerData
import app.work.SuspendableWorker
import util2.StringResolver

class LockRepository(private val context: Context) : SuspendableWorker {
    private val prefs = context.getSharedPreferences(LockRepository.PREFS_NAME, Context.MODE_PRIVATE)
    private val gson by lazy { createGson() }

    private fun createGson(): Gson {
        return Gson()
    }

    override suspend fun shutdown() {
        // commit writes synchronously, so the cleared state is in place before shutdown returns,
        // and the map then reads as locked again by default.
        prefs.edit().clear().commit()
    }

    override suspend fun runCycle() {
        setMapLocked(false)
        resetLock()
    }

    fun getLockMarker(): MarkerData? = prefs.getString(KEY_LOCKED_MARKER, null)?.let {
        gson.fromJson(it, MarkerData::class.java)
    }

    fun getLockOnText(): String = prefs.getString(
            KEY_LOCKED_ON_TEXT, StringResolver.resolve(context, R.string.lockOnSelected)) ?:
        StringResolver.resolve(context, R.string.lockOnSelected)

    /**
     * An unset flag reads as locked, so the map stays locked until a cycle or a caller sets the
     * flag to false.
     */
    fun isMapLocked(): Boolean = prefs.getBoolean(KEY_MAP_LOCKED, true)

    fun resetLock(){
        prefs.edit{
            putString(KEY_LOCKED_ON_TEXT, StringResolver.resolve(context, R.string.lockOnSelected))
            // Writing null removes the key, so getLockMarker then returns null.
            putString(KEY_LOCKED_MARKER, null)
        }
    }

    fun setLockMarker(value: MarkerData?){
        prefs.edit { putString(KEY_LOCKED_MARKER, value?.let(gson::toJson)) }
    }

    fun setLockOnText(value: String){
        prefs.edit { putString(KEY_LOCKED_ON_TEXT, value) }
    }

    fun setMapLocked(value: Boolean){
        prefs.edit { putBoolean(KEY_MAP_LOCKED, value) }
    }

    companion object {
        private const val PREFS_NAME = "LockRepo"
        private const val KEY_MAP_LOCKED = "isMapLocked"
        private const val KEY_LOCKED_ON_TEXT = "lockedOnText"
        private const val KEY_LOCKED_MARKER = "lockedMarker"
    }
}
