/*
 * The companion holds a private nullable instance slot, and clear() sets it to null.
 */
package instances

class InstanceHolder private constructor() {

    companion object {

        private val LOCK = Any()

        private var instance: InstanceHolder? = null

        @JvmStatic
        fun clear() {
            instance = null
        }
    }
}
