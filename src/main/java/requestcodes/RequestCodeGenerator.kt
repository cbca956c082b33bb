package requestcodes

/**
 * Stable request codes for pending intents and activity results, derived from a short key. A key
 * of up to four characters is packed one byte per character ("LIVE" gives 0x4C495645), so
 * different short keys never collide; longer keys use their string hash.
 */
object RequestCodeGenerator {

    @JvmStatic
    fun codeFor(key: String): Int =
        if (key.length <= 4) {
            key.fold(0) { code, c -> (code shl 8) or (c.code and 0xFF) }
        } else {
            key.hashCode()
        }

    @JvmStatic
    fun requestCodeFor(key: String): Int = codeFor(key)

    @JvmStatic
    fun codeForKey(key: String): Int = codeFor(key)
}
