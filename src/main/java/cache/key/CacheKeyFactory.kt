/*
 * Builds a Coil cache key from loaded data and request options.
 */
package cache.key

import coil.request.Options

interface CacheKeyFactory<T> {

    fun key(data: T, options: Options): String?
}
