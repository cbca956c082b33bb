package com.calvelia.nfresponder.apis.jsbridge.plugins.cordova_ish

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A page's upload through the file transfer plugin sends the request headers the page gives, next to its form fields.
 */
@RunWith(RobolectricTestRunner::class)
class CordovaishFileTransferTest {

    @Test
    fun uploadSendsTheGivenHeaders() {
        val received = mutableMapOf<String, String?>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/upload") { exchange ->
            received["Authorization"] = exchange.requestHeaders.getFirst("Authorization")
            received["body"] = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = "stored".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            val photo = File.createTempFile("photo", ".jpg").apply { deleteOnExit(); writeText("picture") }
            val params = CordovaishFileTransfer.RequestParams(
                null, "photo.jpg", "image/jpeg", JSONObject().put("kind", "photo"),
                false, false, JSONObject().put("Authorization", "Bearer token-1"), "POST"
            )
            val response = CordovaishFileTransfer()
                .uploadFile(photo.path, "http://127.0.0.1:${server.address.port}/upload", params)

            assertTrue("upload failed: ${response.statusCode}", response.isSuccessful)
            assertEquals("Bearer token-1", received["Authorization"])
            assertTrue(received["body"].orEmpty(), received["body"].orEmpty().contains("name=\"kind\"\r\n\r\nphoto"))
        } finally {
            server.stop(0)
        }
    }
}
