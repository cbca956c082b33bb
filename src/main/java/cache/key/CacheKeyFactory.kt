package cache.key

import gb.j_2

interface CacheKeyFactory<T> {

    /**
     * May return null; both implementations here always return a string.
     */
    fun key(data: T, options: j_2): String?
}
