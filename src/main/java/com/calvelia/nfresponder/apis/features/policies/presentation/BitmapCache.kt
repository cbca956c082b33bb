package com.calvelia.nfresponder.apis.features.policies.presentation

import android.graphics.Bitmap
import android.util.LruCache

// Sized by the bitmaps' byte counts, up to 1 MiB
internal class BitmapCache : LruCache<String, Bitmap>(cacheSize) {
    companion object {
        private val M = 1024
        private val cacheSize = M * M
    }

    /**
     * Weighs entries in bytes to match the 1 MiB limit; null bitmaps weigh nothing.
     */
    override fun sizeOf(key: String?, bitmap: Bitmap?) = bitmap?.byteCount ?: 0
}
