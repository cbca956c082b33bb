/*
 * Fetches trajectory points for a device session in two ways: by polling a JSON object in S3 on a
 * fixed period, or by holding a WebSocket open to a streamer service and merging the batches it
 * sends. Both return cold Flows of TrajectoryData, whose status tells the collector whether points
 * are Ok, Started, Ended, NotFound or Error. On the WebSocket path, a new Ktor client is built for
 * each connection attempt. Its OkHttp interceptor turns failed handshakes into
 * TrajectoryStreamException subtypes, which stop the stream. Other failures emit the points
 * gathered so far with Error and reconnect.
 */
package org.weltalin.android_sdk.util

import aws.sdk.kotlin.services.s3.model.GetObjectRequest
import aws.smithy.kotlin.runtime.content.decodeToString
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponsePipeline
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import java.io.EOFException
import java.io.IOException
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.weltalin.android_sdk.JwtTokenProvider
import org.weltalin.android_sdk.aws.S3
import org.weltalin.android_sdk.data.TrajectoryPoint
import org.weltalin.android_sdk.db.KeyInfo

/**
 * ignoreUnknownKeys lets S3 JSON with extra fields decode into TrajectoryPoint without failing.
 */
private val json = Json {
    ignoreUnknownKeys = true
}

/**
 * trajectoryFlow uses these credentials unless env is exactly "test".
 */
private val trajCredentials =
    S3.CognitoCredentialsProvider("us-east-1:<COGNITO_IDENTITY_POOL_ID>", "us-east-1")

private val trajCredsTest =
    S3.CognitoCredentialsProvider("us-east-1:<COGNITO_IDENTITY_POOL_ID_TEST>", "us-east-1")

private val wsjson = Json {
    ignoreUnknownKeys = true
}

/**
 * Appends the token with '&', so url must already hold a '?' query, as the session_id URL in
 * trajectoryStreamFlow does.
 */
private fun authRequest(url: String, token: String) = { req: HttpRequestBuilder -> req.url("$url&token=$token") }

/**
 * Each call builds a separate HttpClient with its own OkHttp engine; trajectoryStreamFlow closes
 * each one through use once its connection ends.
 */
private fun client() = HttpClient(OkHttp) {
    install(Logging) {
        level = LogLevel.ALL
        logger = object : Logger {
            override fun log(message: String) {
                // Logging is at ALL level, so the regex masks everything after "token=" up to the
                // next '&' or whitespace before anything is written.
                org.weltalin.android_sdk.util.log("TSTREAM: ${message.replace(Regex("token=[^&\\s]*"), "token=***")}")
            }
        }
    }
    install(WebSockets) {
        contentConverter = KotlinxWebsocketSerializationConverter(wsjson)
        pingIntervalMillis = 60_000
    }
    engine {
        // Turns failed WebSocket handshakes into stream exceptions
        var okInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val response = chain.proceed(request)

                // Only WebSocket upgrade requests are checked; every other response passes through
                // untouched.
                val header = request.header("Upgrade")
                if (header == "websocket") {
                    val code = response.code
                    logv("IN INTERCEPT: ($code)")
                    if (code != 101) {
                        // Peeks at most 1024 bytes before closing, so the body can still be
                        // matched and quoted in the error message.
                        val s = response.peekBody(1024).string()
                        response.close()
                        // A 400 maps to NotFound, and a 500 whose body mentions "state is Ended"
                        // maps to Ended. Any other non-101 code becomes an IOException, which the
                        // stream flow treats as retryable.
                        if (code == 400) {
                            throw TrajectoryStreamException.NotFound()
                        } else if (code == 500 && s.contains("state is Ended")) {
                            throw TrajectoryStreamException.Ended()
                        }
                        throw IOException(
                            "Cannot establish WebSocket connection: HTTP $code ($s)",
                        )
                    }
                }
                return response
            }
        }

        preconfigured =
            OkHttpClient
                .Builder()
                .pingInterval(60, TimeUnit.SECONDS)
                .addInterceptor(okInterceptor)
                .build()
    }
}

/**
 * Adds a parse-stage step that acts only when a WebSocket session is expected and the status is
 * not 101. It maps 400 to NotFound and a 500 with "state is Ended" to Ended, and every other
 * status falls through to ClientRequestException.
 */
private fun interceptHttp500(httpClient: HttpClient) {
    httpClient.responsePipeline.intercept(HttpResponsePipeline.Parse) { (info, body) ->
        logv("IN INTERCEPT: ${context.response.status}")

        if (info != typeInfo<DefaultClientWebSocketSession>()) return@intercept
        val responceStatus = context.response.status
        if (responceStatus == HttpStatusCode.SwitchingProtocols) return@intercept

        // A ByteChannel body is read in full and a String is used as is; anything else yields
        // null, so the Ended check fails.
        val getBody: suspend () -> String? = {
            if (body is ByteChannel) body.readRemaining().readText() else body as? String
        }

        when (responceStatus) {
            HttpStatusCode.InternalServerError -> {
                if (getBody()?.contains("state is Ended") == true) {
                    throw TrajectoryStreamException.Ended()
                }
            }
            HttpStatusCode.BadRequest -> {
                throw TrajectoryStreamException.NotFound()
            }
            else -> {}
        }

        throw ClientRequestException(context.response, "Cannot establish WebSocket connection")
    }
}

/**
 * Both previous and current batches go into the shared set, whose comparator treats equal batchIds
 * as duplicates, so resent batches add no points twice. Each call returns the whole merged
 * trajectory, not just the new points. last() throws on an empty result, which the stream flow
 * handles as an Error and a reconnect.
 */
private suspend fun DefaultClientWebSocketSession.processMsg(batchList: TreeSet<TrajBatch>): TrajectoryData {
    val msg = receiveDeserialized<TrajStreamPacket>()
    log("TRAJFLOW: ${msg.previous.size}")
    batchList.addAll(msg.previous)
    batchList.addAll(msg.current)
    val trajData = batchList.toTrajData()
    logv("last traj: ${trajData.last()}")
    return TrajectoryData(trajData, TrajectoryStatus.Ok)
}

/**
 * A null or unrecognised env selects the production host.
 */
fun streamerUrlForEnv(env: String?): String = when (env) {
    "test" -> "trajectory-streamer-test.tracking.example"
    "cylogic" -> "trajectory-streamer-partner.tracking.example"
    else -> "trajectory-streamer-prod.tracking.example"
}

/**
 * Flattens the batches in ascending batchId order, copying five fields of each point.
 */
private fun TreeSet<TrajBatch>.toTrajData() =
        this.flatMap { batch ->
            batch.trajectories.map { trajPoint ->
                TrajectoryPoint(trajPoint.latitude, trajPoint.longitude, trajPoint.timestamp, trajPoint.layer, trajPoint.floorLevel)
            }
        }

/**
 * Polls device/session/full.json every period forever and emits the decoded list with Ok on each
 * successful read. A failed read is only logged, so the collector sees nothing for that round;
 * cancelling the collection ends the loop.
 */
fun trajectoryFlow(
    device: String,
    session: String,
    env: String?,
    period: Duration = 5.seconds,
): Flow<TrajectoryData> =
    flow {
        val creds = if (env == "test") trajCredsTest else trajCredentials
        val s3Client = S3.getClient("us-east-1", creds)
        while (true) {
            // Reset on every round so that a failed read never re-emits the previous list.
            var trajs: List<TrajectoryPoint>? = null
            try {
                logv("FLOWTRAJ: GET TRAJ")
                GetObjectRequest {
                    this.key = "$device/$session/full.json"
                    this.bucket = if (env == "test") "sample-trajectories-test" else "sample-trajectories"
                }.also {
                    s3Client.getObject(it) { ret ->
                        ret
                            .body
                            ?.decodeToString()
                            ?.let { sw ->
                                val subsw = sw.take(333)
                                logv("FLOWTRAJ: SW = $subsw")
                                // A JSON null decodes to null, so nothing is emitted that round.
                                trajs = json.decodeFromString<List<TrajectoryPoint>?>(sw)
                            }
                    }
                }
            } catch (e: Exception) {
                loge("FLOWTRAJ: EXCEPTION", e)
                e.printStackTrace()
            }
            trajs?.let {
                logv("FLOWTRAJ: IN EMIT")
                emit(TrajectoryData(it, status = TrajectoryStatus.Ok))
            }
            delay(period)
        }
    }

fun trajectoryStreamFlow(
    keyInfo: KeyInfo,
    session: String,
): Flow<TrajectoryData> =
    flow {
        logd("TRACKING-SDK: IN TRAJECTORY STREAM FLOW")
        var running = true
        // Started is emitted before any network work, so collectors can react at once.
        emit(TrajectoryData(emptyList(), status = TrajectoryStatus.Started))

        // A null or empty streamTarget falls back to the env-based host.
        val streamerAddress =
            keyInfo.streamTarget
                ?.takeIf { it.isNotEmpty() }
                ?: streamerUrlForEnv(keyInfo.env)

        val url = "wss://$streamerAddress/websocket"
        while (running) {
            // A new set for each connection; after a reconnect, the server's previous batches
            // refill it.
            val batchList = TreeSet<TrajBatch> { b1, b2 -> b1.batchId - b2.batchId }
            // Marks whether an exception came from the downstream collector during emit rather
            // than from the socket. Such exceptions are rethrown rather than turned into an Error
            // and a reconnect.
            var emitting = false

            client().use { client ->
                try {
                    logv("TRACKING-SDK: IN STREAM FLOW GET TOKEN")
                    // A token is fetched again for every connection attempt.
                    val jwtToken = JwtTokenProvider(keyInfo).getToken()
                    client.webSocket(authRequest("$url?session_id=$session", jwtToken.access)) {
                        // Only ends when receiving or emitting throws
                        while (true) {
                            val data = processMsg(batchList)
                            emitting = true
                            emit(data)
                            emitting = false
                        }
                    }
                } catch (e: EOFException) {
                    // EOF is treated as the normal end of the stream: Ended is emitted and the
                    // loop stops.
                    logd("TRACKING-SDK: IN FLOW EOF")
                    emit(TrajectoryData(emptyList(), status = TrajectoryStatus.Ended))
                    running = false
                } catch (e: TrajectoryStreamException.Ended) {
                    logd("IN TRAJECTORY STREAM ENDED")
                    e.printStackTrace()
                    running = false
                    emit(TrajectoryData(emptyList(), status = TrajectoryStatus.Ended))
                } catch (e: TrajectoryStreamException.NotFound) {
                    loge("IN TRAJECTORY STREAM EXCEPTION NOT FOUND", e)
                    e.printStackTrace()
                    running = false
                    emit(TrajectoryData(emptyList(), status = TrajectoryStatus.NotFound))
                } catch (e: Exception) {
                    if (emitting) throw e
                    loge("TRACKING-SDK: IN FLOW EXCEPT")
                    e.printStackTrace()
                    // The Error status carries the points merged on this connection. After 500 ms
                    // the loop reconnects with a new client, token and set.
                    emit(TrajectoryData(batchList.toTrajData(), status = TrajectoryStatus.Error))
                    delay(500)
                }
            }
        }
    }
