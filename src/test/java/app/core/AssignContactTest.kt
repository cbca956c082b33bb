package app.core

import app.core2.SettingsStore
import com.pelberen.sdk.http.RetrofitManager
import com.pelberen.sdk.models.OrganizationUrls
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

/** Assigning a contact by id posts its assignment to the server and reports the server's answer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AssignContactTest {

    @Test
    fun assignContactPostsTheAssignment() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var request = ""
        server.createContext("/") { exchange ->
            request = exchange.requestMethod + " " + exchange.requestURI.path
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        val wssUrl = OrganizationUrls.wssUrl
        OrganizationUrls.wssUrl = "http://127.0.0.1:${server.address.port}/"
        try {
            val manager = PelbeRenManager()
            manager.retrofitManager = RetrofitManager()
            manager.retrofitManager.settingsProvider = SettingsStore()
            manager.retrofitManager.accessToken = "token"

            assertTrue(manager.assignContact("5002"))
        } finally {
            OrganizationUrls.wssUrl = wssUrl
            server.stop(0)
        }
        assertEquals("POST /users/assign/5002/", request)
    }
}
