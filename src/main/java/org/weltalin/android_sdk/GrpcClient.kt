package org.weltalin.android_sdk

import io.grpc.Status
import io.grpc.StatusException
import alrenix.DataSync
import alrenix.SyncGrpcKt

private const val DEADLINE_MILLIS = 10000L;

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
    val token = tokenProvider.getToken()
    val authedStub = stub.withCallCredentials(JwtCallCredentials(token))
    return try {
        call(authedStub)
    } catch (e: StatusException) {
        // Only UNAUTHENTICATED leads to a retry; every other status is rethrown.
        if (e.status.code == Status.Code.UNAUTHENTICATED) {
            tokenProvider.clearToken()
            val fresh = tokenProvider.refreshToken()
            // The retry is built from the original stub. If this second call fails, the exception
            // propagates without another refresh.
            call(stub.withCallCredentials(JwtCallCredentials(fresh)))
        } else {
            throw e
        }
    }
}
