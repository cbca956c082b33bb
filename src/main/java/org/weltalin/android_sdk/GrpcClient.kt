/*
 * Wraps a gRPC channel and coroutine stub for the DataSync service. Every RPC goes through
 * deadlineAuth, which gives it a 10 s deadline and a JWT header, and withAuthRetry repeats it once
 * with a refreshed token on UNAUTHENTICATED. A background coroutine polls the channel state and
 * rebuilds the channel and stub when it stays in TRANSIENT_FAILURE for more than 15 s. sync also
 * rebuilds them after a deadline-exceeded error, then rethrows. close stops the monitor before
 * shutting the channel down.
 */
package org.weltalin.android_sdk

import io.grpc.Status
import io.grpc.StatusException
import alrenix.DataSync
import alrenix.SyncGrpcKt
import io.grpc.ConnectivityState
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.StatusRuntimeException
import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.weltalin.android_sdk.util.log
import org.weltalin.android_sdk.util.logd
import org.weltalin.android_sdk.util.loge
import org.weltalin.android_sdk.util.logw
import alrenix.SyncGrpcKt.SyncCoroutineStub

private const val DEADLINE_MILLIS = 10000L;

/**
 * The round-trip time is converted to Int for the proto, and bytes is copied as is.
 */
internal fun <T> PacketRTT<T>.toProto() =
    DataSync.PreviousBatchRTT.newBuilder().apply { time = this@toProto.time.toInt(); bytes = this@toProto.bytes }.build()

/**
 * Runs [call] with an Authorization header attached.
 * If the server returns UNAUTHENTICATED the token is cleared, a fresh one is obtained,
 * and [call] is retried exactly once.
 */
internal suspend fun <T> withAuthRetry(
    tokenProvider: TokenProviderWrapper,
    stub: SyncGrpcKt.SyncCoroutineStub,
    call: suspend (SyncGrpcKt.SyncCoroutineStub) -> T
): T {
    // The token is fetched before the first attempt. Only a StatusException is caught below, and a
    // failure on the retry propagates to the caller.
    val token = tokenProvider.getToken()
    val authedStub = stub.withCallCredentials(JwtCallCredentials(token))
    return try {
        call(authedStub)
    } catch (e: StatusException) {
        if (e.status.code == Status.Code.UNAUTHENTICATED) {
            tokenProvider.clearToken()
            val fresh = tokenProvider.refreshToken()
            call(stub.withCallCredentials(JwtCallCredentials(fresh)))
        } else {
            throw e
        }
    }
}

class GrpcClient(
    private val tokenProvider: TokenProvider,
    private val target: String,
) : Closeable {

    private val tokenProviderWrapper = TokenProviderWrapper(tokenProvider)

    /**
     * Both fields are volatile because recreateChannel replaces them from the monitor coroutine or
     * from sync while other calls read them.
     */
    @Volatile private var channel: ManagedChannel = createChannel()
    /**
     * Must be declared after channel, because createStub reads channel during construction.
     */
    @Volatile private var stub: SyncCoroutineStub = createStub()

    private val monitorScope = CoroutineScope(Dispatchers.IO)

    /**
     * Starts polling right at construction. monitorScope is declared above this block, so it is
     * already initialized when the block runs.
     */
    init {
        monitorChannelState { logw("gRPC: Channel state dead, recreating channel") }
    }

    fun getTokenProviderWrapper() = tokenProviderWrapper

    private fun createChannel(): ManagedChannel {
        val builder = ManagedChannelBuilder.forTarget(target)
            .apply {
                // Only targets ending in ":443" keep the builder's default TLS. For example,
                // "host:443" uses TLS while "host:50051" is plaintext.
                if (!target.endsWith(":443")) {
                    usePlaintext()
                }
            }
            .keepAliveTime(30, TimeUnit.SECONDS)
            .keepAliveTimeout(20, TimeUnit.SECONDS)

        return builder.build()
    }

    private fun createStub(): SyncCoroutineStub =
        SyncCoroutineStub(channel)

    companion object {
        /** Open a new channel using the provided target and token provider. */
        fun open(target: String, tokenProvider: TokenProvider): GrpcClient {
            return GrpcClient(tokenProvider, target)
        }
    }

    /**
     * Reads the current stub on every call, so calls made after a recreate use the new channel.
     * The deadline is fixed when the stub is built, so an auth retry shares the remaining part of
     * the same 10 s.
     */
    private suspend fun <T> deadlineAuth(
        call: suspend (SyncCoroutineStub) -> T
    ): T {
        val stubWithDeadline = stub
            .withDeadlineAfter(10_000, TimeUnit.MILLISECONDS)
        return withAuthRetry(tokenProviderWrapper, stubWithDeadline, call)
    }

    /**
     * For example, first timestamp 1000 and last 6000 give "1000 - 6000 (5.0)", the span divided
     * by 1000.
     */
    private fun printTs(samples: List<DataSync.InertialData>): String {
        return if (samples.isEmpty()) {
            "(empty)"
        } else {
            "${samples.first().timestamp} - ${samples.last().timestamp} " +
                    "(${(samples.last().timestamp - samples.first().timestamp)/1000f})"
        }
    }


    @Synchronized
    private fun recreateChannel() {
        try {
            channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            loge("gRPC: Error shutting down channel: $e", e)
        }
        channel = createChannel()
        stub = createStub()
    }

    private val retryDelays = listOf(10.seconds, 15.seconds, 20.seconds, 25.seconds)

    override fun close() {
        // The monitor is cancelled first so it cannot recreate the channel while shutdown waits up
        // to 5 s.
        monitorScope.cancel()
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)
    }

    fun enterIdle() {
        log("GRPC CALL ENTER IDLE")
        // Resetting the backoff and moving to idle means the next RPC starts a fresh connection
        // attempt without waiting out any backoff.
        channel.resetConnectBackoff()
        channel.enterIdle()
    }

    suspend fun getPresignedAssetUploadUrl(packet: DataSync.PresignedAssetUploadRequest): DataSync.PresignedAssetUploadResponse {
        log("IN GET PRESIGNED ASSET UPLOAD URL")
        return deadlineAuth { it.getPresignedAssetUploadURL(packet) }
    }

    /**
     * Monitor the channel connectivity and recreate/reconnect as necessary.
     * [onRecreate] is invoked when the channel was recreated due to a stuck failure state.
     */
    fun monitorChannelState(onRecreate: () -> Unit) {
        monitorScope.launch {
            // Passing true asks the channel to start connecting if it is idle. Later polls pass
            // false and only observe the state.
            var lastState = channel.getState(true)
            var failureStart: Long? = null

            while (isActive) {
                delay(500)
                val currentState = channel.getState(false)

                // TRANSIENT_FAILURE is handled on every 500 ms poll, even when it has not changed,
                // so the time spent in failure keeps being checked.
                if (currentState != lastState || currentState == ConnectivityState.TRANSIENT_FAILURE) {
                    logd("gRPC: Channel state: $currentState")
                    lastState = currentState

                    if (currentState == ConnectivityState.TRANSIENT_FAILURE) {
                        if (failureStart == null) failureStart = System.currentTimeMillis()
                    } else {
                        failureStart = null
                    }

                    // The failure start is stamped once and cleared by any other state. For
                    // example, failure first seen at t and still present at t+15500 ms exceeds
                    // 15000, so the channel is recreated and onRecreate runs.
                    if (failureStart != null && System.currentTimeMillis() - failureStart > 15000) {
                        logw("gRPC: Channel stuck in failure — recreating")
                        recreateChannel()
                        onRecreate()
                    }
                }
            }
        }
    }

    suspend fun sync(packet: DataSync.DataPacket): PacketRTT<DataSync.DataPacketResponse> {
        log("### tsAccel  = ${printTs(packet.accelerometerList)}")
        log("gRPC: Channel state before sync: ${channel.getState(false)}")
        try {
            val startTime = System.currentTimeMillis()
            val r = deadlineAuth { it.sendPacket(packet) }
            // The measured time includes token fetching and any auth retry inside deadlineAuth.
            val roundTripTime = System.currentTimeMillis() - startTime
            log("gRPC: sync data response = ${if (r.hasEndReason()) r.endReason else "null"}")

            return PacketRTT(
                roundTripTime,
                packet.serializedSize,
                r
            )
        } catch (e: Exception) {
            logw("gRPC: sync exception", e)
            // Both the checked and the runtime gRPC exception types count, but only for
            // DEADLINE_EXCEEDED. Every error is rethrown after logging.
            val shouldRecreate = when (e) {
                is StatusRuntimeException -> e.status.code == Status.Code.DEADLINE_EXCEEDED
                is StatusException -> e.status.code == Status.Code.DEADLINE_EXCEEDED
                else -> false
            }

            if (shouldRecreate) {
                logw("gRPC: Deadline exceeded, recreating channel")
                recreateChannel()
            }
            throw e
        }
    }

    suspend fun syncEndSession(packet: DataSync.SessionEndRequest): DataSync.EndSessionAck {
        log("IN SYNC END SESSION")
        return deadlineAuth { it.endSession(packet) }.also { r ->
            log("sync end session response = ${r.consumed}")
        }
    }

    suspend fun syncStartSession(packet: DataSync.SessionConfig): DataSync.SessionStart {
        log("IN SYNC START SESSION")
        return deadlineAuth { it.startSession(packet) }.also { r ->
            log("sync start session response = $r")
        }
    }
}
