/*
 * Puts an entry into an LruCache only when both key and value are non-null.
 */
package cache

import android.util.LruCache

public inline fun <K:Any,V:Any> LruCache<K, V>.putIfNotNull(key:K?, value:V?) {
    if (key!=null && value!=null) {
        this.put(key, value)
    }
}
