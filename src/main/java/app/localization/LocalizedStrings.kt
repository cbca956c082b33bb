/*
 * Turns string resource ids into text through Applanga. It first tries an organization-suffixed
 * key, then the plain key, then Applanga.getString. If any step throws, it falls back to a cache
 * installed by initialize, and finally to "---". Calls that pass no context depend on initialize
 * having stored one.
 */
package app.localization

import android.content.Context
import android.content.res.Resources
import android.util.SparseArray
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import java.lang.ref.WeakReference

object LocalizedStrings {
    /**
     * Starts empty; initialize replaces it with the caller's SparseArray instead of copying
     * entries into it.
     */
    private var cache = SparseArray<String>()

    /**
     * Stays null until initialize runs and clears again once the context is collected, so lookups
     * then get no resources.
     */
    private var contextRef = WeakReference<Context?>(null)

    fun initialize(context: Context, cache: SparseArray<String>) {
        this.cache = cache
        contextRef = WeakReference<Context?>(context)
    }

    fun getString(context: Context?, id: Int, vararg objects: Any?): String? {
        // An explicit context takes precedence. If it is null, the stored one is used, and if both
        // are missing the resources are null.
        val resources = (context?.resources ?: contextRef.get()?.resources)
        return lookupString(resources, id, *objects)
    }

    fun lookupString(resources: Resources?, id: Int, vararg objects: Any?): String? {
        try {
            resources?.let { r ->
                // try the Applanga key with the organization suffix first, then the plain key
                val key = r.getResourceEntryName(id) + "_" + ConfigurationStore.getInstance().getOrgId()
                val str = Applanga.c(key, *objects) ?: Applanga.c(r.getResourceEntryName(id), *objects)
                if (str != null) {
                    return str
                }
            }
            // Reached when resources are null or neither Applanga key gave a string.
            return com.applanga.android.Applanga.getString(null, id, *objects)
        } catch (e: Exception) {
            // fall back to the cached string, formatted with the arguments if there are any
            val str = cache.get(id)
            // On a cache miss it asks Applanga again with the resources. It returns "---" when
            // there are no resources or that call yields null.
            if (str == null) {
                return resources?.let { com.applanga.android.Applanga.getString(it, id, *objects) } ?: "---"
            }
            // The cached text is formatted only when arguments exist. A format error returns the
            // raw cached text.
            return if (objects.isNotEmpty()) {
                try {
                    String.format(str, *objects)
                } catch (exc: Exception) {
                    str
                }
            } else {
                str
            }
        }
    }

    /**
     * Returns "---" when no stored context is available, yet getString can still return null.
     */
    fun getStringFromContext(id: Int, vararg arguments: Any): String? {
        contextRef.get()?. let {
            return getString(it, id, *arguments)
        } ?: return "---"
    }

    /**
     * For "greeting" it tries "greeting_<orgId>", then "greeting". It returns the key itself if
     * both are null or anything throws.
     */
    fun translateKey(str: String, arg: String): String {
        return try {
            val translatedValue = Applanga.c(str + "_" + ConfigurationStore.getInstance().getOrgId(), arg)
                ?: Applanga.c(str, arg)

            translatedValue ?: str
        } catch (e: Exception) {
            str
        }
    }
}
