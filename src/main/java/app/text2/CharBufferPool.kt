/*
 * Supplies 2048-char buffers: if PlatformCheck.isSupported() is true, each borrow allocates a new
 * array; otherwise a DefaultPool holds up to 4096 arrays for reuse.
 */
package app.text2

import io.ktor.utils.io.pool.DefaultPool
import io.ktor.utils.io.pool.NoPoolImpl
import io.ktor.utils.io.pool.ObjectPool

val charBufferPool: ObjectPool<CharArray> = if (PlatformCheck.isSupported()){
    object : NoPoolImpl<CharArray>() {
        override fun borrow(): CharArray {
            return CharArray(2048)
        }
    }
} else {
    object : DefaultPool<CharArray>(4096) {
        override fun produceInstance(): CharArray {
            return CharArray(2048)
        }
    }
}
