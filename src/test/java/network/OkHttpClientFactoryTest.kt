package network

import app.core2.SettingsStore
import com.pelberen.sdk.http.RetrofitManager
import com.pelberen.sdk.models.OrganizationUrls
import com.pelberen.sdk.models.RefreshAccessTokenStatus
import com.pelberen.sdk.models.userProfile.OrganizationsTaskSettings
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The SDK's REST client hands the server's answer to its caller, retrying a failed one as configured. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OkHttpClientFactoryTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    private fun answer(code: (Int) -> Int) {
        val calls = AtomicInteger()
        server.createContext("/") { exchange ->
            val status = code(calls.incrementAndGet())
            val body = (if (status == 200) "[]" else "{\"error\":\"x\"}").toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun unauthorizedReachesTheCallerWhenTheTokenCannotBeRefreshed() {
        answer { 401 }
        val refreshFails = object : RefreshTokenProvider {
            override val refreshStatus = RefreshAccessTokenStatus(false)
        }
        val response = OkHttpClientFactory.create(baseUrl, 0, refreshFails).getMutedGroups(emptyMap()).execute()

        assertEquals(401, response.code())
        assertEquals("{\"error\":\"x\"}", response.errorBody()!!.string())
    }

    @Test
    fun postJsonPostsToItsBaseUrl() {
        var path = ""
        server.createContext("/trace/") { exchange ->
            path = exchange.requestURI.path
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val response = OkHttpClientFactory.create(baseUrl + "trace/", 0, null).postJson(emptyMap(), JSONObject()).execute()

        assertEquals(200, response.code())
        assertEquals("/trace/", path)
    }

    @Test
    fun eachRequestGetsItsOwnRetries() {
        // Every first attempt fails with 503, and its retry succeeds.
        answer { call -> if (call % 2 == 1) 503 else 200 }
        val api = OkHttpClientFactory.create(baseUrl, 1, null)

        assertEquals(200, api.getMutedGroups(emptyMap()).execute().code())
        assertEquals(200, api.getMutedGroups(emptyMap()).execute().code())
    }

    @Test
    fun taskSettingsAskForTheApiVersion() {
        var apiVersion: String? = null
        val asked = CountDownLatch(1)
        server.createContext("/") { exchange ->
            apiVersion = exchange.requestHeaders.getFirst("X-API-VERSION")
            asked.countDown()
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val gatewayUrl = OrganizationUrls.apiGatewayUrl
        OrganizationUrls.apiGatewayUrl = baseUrl
        try {
            val manager = RetrofitManager()
            manager.settingsProvider = SettingsStore()
            manager.accessToken = "token"
            manager.startSync(null, "org-1")
            manager.stop()
            manager.getOrganizationTaskSettings(object : ResponseCallback<OrganizationsTaskSettings> {
                override fun onResponse(response: ApiResponse<OrganizationsTaskSettings>?) {}
                override fun onFailure(error: Throwable?) {}
            })
            asked.await(10, TimeUnit.SECONDS)
        } finally {
            OrganizationUrls.apiGatewayUrl = gatewayUrl
        }

        assertEquals("v8", apiVersion)
    }
}
