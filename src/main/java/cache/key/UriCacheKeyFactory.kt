package cache.key

import android.content.ContentResolver
import android.net.Uri
import coil.request.Options
import android.content.res.Configuration

/**
 * Other schemes use the full URI string, so any change to its query gives a different key.
 */
class UriCacheKeyFactory : CacheKeyFactory<Uri> {
    override fun key(data: Uri, options: Options): String = when {
        // resource URIs also depend on the current configuration, so it is part of the key
        data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE -> {
            "$data-${options.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK}"
        }
        else -> data.toString()
    }
}
