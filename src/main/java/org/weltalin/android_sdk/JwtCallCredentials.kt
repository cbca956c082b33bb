/*
 * Attaches the token as the Authorization header of each gRPC call. The metadata is built on the
 * executor gRPC supplies, and any exception there fails the call as UNAUTHENTICATED.
 */
package org.weltalin.android_sdk

import io.grpc.CallCredentials
import io.grpc.Metadata
import io.grpc.Status
import java.util.concurrent.Executor

internal class JwtCallCredentials(private val token: String) : CallCredentials() {
    override fun applyRequestMetadata(
        requestInfo: RequestInfo,
        executor: Executor,
        applier: MetadataApplier
    ) {
        executor.execute {
            try {
                val metadata = Metadata()
                val headerKey = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER)
                // The token is sent exactly as given, with no scheme prefix added.
                metadata.put(headerKey, "$token")
                applier.apply(metadata)
            } catch (e: Exception) {
                applier.fail(Status.UNAUTHENTICATED.withCause(e))
            }
        }
    }
}
