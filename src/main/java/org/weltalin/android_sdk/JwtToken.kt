/*
 * Subclasses gRPC CallCredentials with an applyRequestMetadata override whose body is empty.
 */
package org.weltalin.android_sdk

import io.grpc.CallCredentials

import java.util.concurrent.Executor

class JwtToken : CallCredentials() {
  override fun applyRequestMetadata(
      requestInfo: RequestInfo,
      appExecutor: Executor,
      applier: MetadataApplier
  ): kotlin.Unit {
  }
}
