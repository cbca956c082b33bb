package cache.key

import android.content.ContentResolver
import android.net.Uri
import gb.j_2
import lb.i_2

/**
 * Other schemes use the full URI string, so any change to its query gives a different key.
 */
class UriCacheKeyFactory : CacheKeyFactory<Uri> {
    override fun key(data: Uri, options: j_2): String = when {
        // resource URIs also depend on the current configuration, so it is part of the key
        data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE -> {
            "$data-${i_2.m(options.g().resources.configuration)}"
        }
        else -> data.toString()
    }
}
