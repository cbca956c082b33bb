package com.zoho.livechat.android.comm

/** The state of the live chat's connection to its server, as the connection reports it. */
object LiveChatAdapter {

    enum class Status { CONNECTING, CONNECTED, DISCONNECTED }

    @Volatile
    private var status: Status = Status.DISCONNECTED

    /** Called by the connection whenever its state changes. */
    @JvmStatic
    fun setConnectionStatus(newStatus: Status) {
        status = newStatus
    }

    @JvmStatic
    fun getConnectionStatus(): Status = status

    @JvmStatic
    fun isConnected(): Boolean = status == Status.CONNECTED

    @JvmStatic
    fun isSocketConnected(): Boolean = isConnected()
}
