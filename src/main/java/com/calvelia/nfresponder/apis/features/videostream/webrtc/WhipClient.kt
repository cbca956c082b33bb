/*
 * Sends a WebRTC SDP offer to a WHIP endpoint over HTTP and turns the server's reply into an SDP
 * answer. Each instance builds one OkHttp client with 30-second timeouts and a TLS setup whose
 * trust checks are forwarded to the platform's default trust manager; if that setup throws, the
 * client keeps the TLS settings applied before the exception. sendOffer posts the offer as
 * application/sdp with Basic credentials on the IO dispatcher and returns failures as
 * Result.failure rather than throwing.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import logging.Logger
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.webrtc.SessionDescription

class WhipClient {
    
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .apply {
            // Use the platform's default certificate trust
            try {
                // Initialising the factory with a null keystore loads the system's default trusted
                // CAs; the first X509 manager it yields is used for all later checks.
                val defaultTm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }
                    .trustManagers.filterIsInstance<X509TrustManager>().first()
                // Each check is forwarded to the default manager, so a chain the platform rejects
                // still throws here.
                val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = defaultTm.checkClientTrusted(chain, authType)
                    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) = defaultTm.checkServerTrusted(chain, authType)
                    override fun getAcceptedIssuers(): Array<X509Certificate> = defaultTm.acceptedIssuers
                })
                
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustAllCerts, SecureRandom())
                
                sslSocketFactory(sslContext.socketFactory, trustAllCerts[0] as X509TrustManager)
                hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
            } catch (e: Exception) {
                // Failures are only logged, and building continues with whatever TLS settings were
                // applied before the exception.
                Logger.warn(e, "Failed to configure SSL context for self-signed certificates")
            }
        }
        .build()
    
    suspend fun sendOffer(
        whipUrl: String,
        username: String,
        password: String,
        offer: SessionDescription
    ): Result<SessionDescription> = withContext(Dispatchers.IO) {
        try {
            val credentials = Credentials.basic(username, password)
            // The offer's SDP text is sent unchanged as the request body.
            val requestBody = offer.description.toRequestBody("application/sdp".toMediaType())
            
            val request = Request.Builder()
                .url(whipUrl)
                .post(requestBody)
                .addHeader("Content-Type", "application/sdp")
                .addHeader("Authorization", credentials)
                .addHeader("User-Agent", "ExampleApp-WebRTC-Client/1.0")
                .build()
            
            Logger.debug("Sending WHIP request to: $whipUrl")
            Logger.debug("SDP Offer: ${offer.description}")
            
            // execute() blocks until the response arrives, which is why the whole call runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            
            if (response.isSuccessful) {
                val answerSdp = response.body.string()
                // A 2xx reply with an empty body still counts as a failure, because no answer SDP
                // can be built from it.
                if (answerSdp.isNotEmpty()) {
                    Logger.debug("Received SDP Answer: $answerSdp")
                    Result.success(SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                // The error body is read only for logging; the returned exception carries just the
                // status code and message, for example "401 - Unauthorized".
                val errorBody = response.body.string()
                Logger.error("WHIP request failed: ${response.code} - ${response.message}")
                Logger.error("Error body: $errorBody")
                Result.failure(Exception("WHIP request failed: ${response.code} - ${response.message}"))
            }
            
        } catch (e: SSLHandshakeException) {
            // This catch must stay before the IOException one, because SSLHandshakeException is a
            // subclass and would otherwise be caught there.
            Logger.error(e, "SSL handshake failed. This might indicate the server is using HTTP instead of HTTPS, or has SSL certificate issues.")
            Result.failure(Exception("SSL handshake failed. Please check if the server supports HTTPS or try HTTP instead."))
        } catch (e: IOException) {
            Logger.error(e, "Network error during WHIP request")
            Result.failure(e)
        } catch (e: Exception) {
            // Anything else, such as a malformed URL rejected by Request.Builder, also ends as a
            // failed Result.
            Logger.error(e, "Unexpected error during WHIP request")
            Result.failure(e)
        }
    }
}
