package common

/**
 * The live chat's clock: the device time, and the server time once the offset between the two is known.
 */
object TimeUtil {

    @Volatile
    private var serverTimeOffset: Long? = null

    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun now(): Long = getCurrentTime()

    @JvmStatic
    fun currentTimeMillis(): Long = getCurrentTime()

    @JvmStatic
    @JvmName("currentTimeNow")
    fun currentTime(): Long = getCurrentTime()

    val currentTime: Long
        @JvmName("currentTimeValue") get() = getCurrentTime()

    @JvmStatic
    fun getTime(): Long = getCurrentTime()

    /** Server minus device time in milliseconds, or null until the server's time was received. */
    @JvmStatic
    fun getServerTimeOffset(): Long? = serverTimeOffset

    /** Records the server's time [serverTime] as received now. */
    @JvmStatic
    fun syncServerTime(serverTime: Long) {
        serverTimeOffset = serverTime - System.currentTimeMillis()
    }

    @Volatile
    private var lastTextChangeTime: Long = 0L

    /** Records that the visitor just changed the text being typed. */
    @JvmStatic
    fun onTextChanged() {
        lastTextChangeTime = getCurrentTime()
    }

    /** When the visitor last changed the text being typed; 0 before any change. */
    @JvmStatic
    fun getLastTextChangeTime(): Long = lastTextChangeTime

    /** The server's time, or the device's while the offset is not known. */
    @JvmStatic
    fun getServerTime(): Long = System.currentTimeMillis() + (serverTimeOffset ?: 0L)
}
