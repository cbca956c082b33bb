// Stand-in for the chat SDK's real-time layer (its messaging connection to the chat's server), which no registry
// serves. The real layer keeps a socket open; this one asks the chat server's stand-in (stubs/livechat-server) every
// half second for what happened to the visitor's conversations ("events") and delivers it as the real layer does:
// the connection's state to LiveChatAdapter ("wmsconnect" broadcast once connected), and an operator who joined a
// conversation as the chat's new state (open, with its attender) and a "refreshchat" broadcast for it.
package com.zoho.livechat.android.comm

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonParser
import com.zoho.livechat.android.constants.UrlUtil
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object LiveChatConnection {

    @Volatile
    private var worker: Thread? = null

    /** Connects once for the app; the connection lives as long as the app's process. */
    @JvmStatic
    fun connect(context: Context) {
        if (worker?.isAlive == true) return
        val app = context.applicationContext
        worker = thread(isDaemon = true, name = "LiveChatConnection") { run(app) }
    }

    private fun run(context: Context) {
        var since = 0L
        while (true) {
            try {
                val base = UrlUtil.getBaseUrl()
                if (base.isNotBlank()) {
                    val screen = LiveChatUtil.getScreenName() ?: ZohoSalesIQ.Tracking.resolve(null) ?: ""
                    val url = "$base/visitor/v2/${URLEncoder.encode(screen, "UTF-8")}/events" +
                        "?visitor_id=${URLEncoder.encode(LiveChatUtil.getAnnonID(), "UTF-8")}&from_time=$since"
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    val body = try {
                        if (connection.responseCode != 200) null else connection.inputStream.bufferedReader().readText()
                    } finally {
                        connection.disconnect()
                    }
                    if (body == null) {
                        LiveChatAdapter.setConnectionStatus(LiveChatAdapter.Status.DISCONNECTED)
                    } else {
                        if (!LiveChatAdapter.isConnected()) {
                            LiveChatAdapter.setConnectionStatus(LiveChatAdapter.Status.CONNECTED)
                            broadcast(context, Intent("receivelivechat").putExtra("message", "wmsconnect"))
                        }
                        for (element in JsonParser.parseString(body).asJsonObject.getAsJsonArray("data")) {
                            val event = element.asJsonObject
                            since = maxOf(since, event.get("time").asLong)
                            if (event.get("type").asString == "operator_joined") operatorJoined(context, event)
                        }
                    }
                }
            } catch (e: Exception) {
                LiveChatAdapter.setConnectionStatus(LiveChatAdapter.Status.DISCONNECTED)
            }
            Thread.sleep(500)
        }
    }

    private fun operatorJoined(context: Context, event: com.google.gson.JsonObject) {
        val chat = CursorUtility.getChatFromConvID(event.get("conversation_id").asString) ?: return
        chat.status = SalesIQChat.STATUS_OPEN
        chat.attenderid = event.get("operator_id")?.takeUnless { it.isJsonNull }?.asString
        chat.attenderName = event.get("operator_name")?.takeUnless { it.isJsonNull }?.asString
        if (chat.visitorid == null) chat.visitorid = event.get("visitor_id")?.takeUnless { it.isJsonNull }?.asString
        CursorUtility.syncConversation(chat)
        broadcast(context, Intent("receivelivechat").putExtra("message", "refreshchat")
            .putExtra("chid", chat.chid).putExtra("conversation_id", chat.convID))
    }

    private fun broadcast(context: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
