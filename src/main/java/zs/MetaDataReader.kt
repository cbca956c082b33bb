/*
 * Reads application meta-data once at construction. A null context or missing meta-data gives an
 * empty bundle, so every lookup returns null.
 */
package zs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

public class MetaDataReader(context: Context?) {
    private val bundle = context?.packageManager?.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA,
    )?.metaData ?: Bundle()

    public fun getMetaData(key: String): Any? {
        return bundle.get(key)
    }

    public fun getBooleanMetaData(key: String): Boolean {
        // Missing keys and non-Boolean values both give false.
        return getMetaData(key) as? Boolean == true
    }
}
