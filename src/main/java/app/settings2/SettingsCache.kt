package app.settings2

import android.content.Context
import app.secure.storage.PreferenceStore
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Holds a JSON object of cached settings, loaded from the preference store
 * under this class's simple name.
 */
class SettingsCache private constructor() {
	private var contextRef = WeakReference<Context?>(null)
	
	private var cache: JSONObject = JSONObject()
	
	fun attachContext(context: Context) {
		// Only the application context is kept, so an Activity passed in is not retained.
		contextRef = WeakReference(context.applicationContext)
		cache =
			try {
				val json = contextRef.get()
					?.let { inCtx ->
						PreferenceStore.getString(
							context = inCtx,
							key = SettingsCache::class.java.simpleName,
							defaultValue = "",
						)
					}
					?: "{}"

				// Convert to a JSONObject
				JSONObject(json)
			} catch (ex: Exception) {
				// Any read or parse failure leaves an empty cache instead of throwing.
				JSONObject()
			}
	}
	
	companion object {
		/**
		 * lazy is synchronized by default, so every caller gets one instance.
		 */
		private val instanceLazy: Lazy<SettingsCache> = lazy { SettingsCache() }
		
		fun getInstance(): SettingsCache = instanceLazy.value
	}
}
