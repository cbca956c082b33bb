package app.text2

import d20.d_2
import d20.f_2
import d20.g_2

/**
 * Both pools hand out 2048-char arrays; only the pool type depends on PlatformCheck.
 */
val charBufferPool: g_2<CharArray> = if (PlatformCheck.isSupported()){
    object : f_2<CharArray> {
        override fun Q1(): CharArray {
            return CharArray(2048)
        }
    }
} else {
    object : d_2<CharArray>(4096) {
        override fun d(): CharArray {
            return CharArray(2048)
        }
    }
}
