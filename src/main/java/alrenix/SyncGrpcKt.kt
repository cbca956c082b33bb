package alrenix

import io.grpc.CallOptions
import io.grpc.CallOptions.DEFAULT
import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.ServerServiceDefinition.builder
import io.grpc.ServiceDescriptor
import io.grpc.Status
import io.grpc.Status.UNIMPLEMENTED
import io.grpc.StatusException
import io.grpc.kotlin.AbstractCoroutineServerImpl
import io.grpc.kotlin.AbstractCoroutineStub
import io.grpc.kotlin.ClientCalls.unaryRpc
import io.grpc.kotlin.ServerCalls.unaryServerMethodDefinition
import io.grpc.kotlin.StubFor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import alrenix.SyncGrpc.getServiceDescriptor

/**
 * Holder for Kotlin coroutine-based client and server APIs for alrenix.Sync.
 */
public object SyncGrpcKt {
  /**
   * A const val must be a compile-time constant, so SyncGrpc.SERVICE_NAME has to stay one. Callers
   * get the string inlined and keep the old value until they are recompiled.
   */
  public const val SERVICE_NAME: String = SyncGrpc.SERVICE_NAME

  /**
   * Reads through to SyncGrpc on each access, so Kotlin and Java callers share one descriptor
   * instance.
   */
  @JvmStatic
  public val serviceDescriptor: ServiceDescriptor
    get() = SyncGrpc.getServiceDescriptor()

  @JvmStatic
  public val getSendPacketMethod: MethodDescriptor<DataSync.DataPacket,
      DataSync.DataPacketResponse>
    /**
     * Without this the Java getter would be named getGetSendPacketMethod. This keeps the Java name
     * the same as the SyncGrpc accessor it forwards to.
     */
    @JvmName("getSendPacketMethod")
    get() = SyncGrpc.getSendPacketMethod()

  @JvmStatic
  public val getSendSessionConfigMethod: MethodDescriptor<DataSync.SessionConfig, DataSync.Ack>
    /**
     * Takes the same SessionConfig request type as StartSession but returns a plain Ack.
     */
    @JvmName("getSendSessionConfigMethod")
    get() = SyncGrpc.getSendSessionConfigMethod()

  @JvmStatic
  public val getGetPresignedAssetUploadURLMethod:
      MethodDescriptor<DataSync.PresignedAssetUploadRequest,
      DataSync.PresignedAssetUploadResponse>
    /**
     * The property name already starts with "get", so this stops the Java getter from picking up a
     * third "get" prefix.
     */
    @JvmName("getGetPresignedAssetUploadURLMethod")
    get() = SyncGrpc.getGetPresignedAssetUploadURLMethod()

  @JvmStatic
  public val getStartSessionMethod: MethodDescriptor<DataSync.SessionConfig,
      DataSync.SessionStart>
    /**
     * Shares its request type with SendSessionConfig, so choosing the method decides whether the
     * caller gets a SessionStart back.
     */
    @JvmName("getStartSessionMethod")
    get() = SyncGrpc.getStartSessionMethod()

  @JvmStatic
  public val getEndSessionMethod: MethodDescriptor<DataSync.SessionEndRequest,
      DataSync.EndSessionAck>
    @JvmName("getEndSessionMethod")
    get() = SyncGrpc.getEndSessionMethod()

  /**
   * A stub for issuing RPCs to a(n) alrenix.Sync service as suspending coroutines.
   */
  @StubFor(SyncGrpc::class)
  public class SyncCoroutineStub @JvmOverloads constructor(
    channel: Channel,
    callOptions: CallOptions = DEFAULT,
  ) : AbstractCoroutineStub<SyncCoroutineStub>(channel, callOptions) {
    // AbstractCoroutineStub calls this to make copies with changed call options, such as a
    // deadline, so it must return a fresh stub over the same channel.
    override fun build(channel: Channel, callOptions: CallOptions): SyncCoroutineStub =
        SyncCoroutineStub(channel, callOptions)

    /**
     * Executes this RPC and returns the response message, suspending until the RPC completes
     * with [`Status.OK`][Status].  If the RPC completes with another status, a corresponding
     * [StatusException] is thrown.  If this coroutine is cancelled, the RPC is also cancelled
     * with the corresponding exception as a cause.
     *
     * @param request The request message to send to the server.
     *
     * @param headers Metadata to attach to the request.  Most users will not need this.
     *
     * @return The single response from the server.
     */
    public suspend fun sendPacket(request: DataSync.DataPacket, headers: Metadata =
        Metadata()): DataSync.DataPacketResponse = unaryRpc(
      channel,
      SyncGrpc.getSendPacketMethod(),
      request,
      callOptions,
      headers
    )
    /**
     * Executes this RPC and returns the response message, suspending until the RPC completes
     * with [`Status.OK`][Status].  If the RPC completes with another status, a corresponding
     * [StatusException] is thrown.  If this coroutine is cancelled, the RPC is also cancelled
     * with the corresponding exception as a cause.
     *
     * @param request The request message to send to the server.
     *
     * @param headers Metadata to attach to the request.  Most users will not need this.
     *
     * @return The single response from the server.
     */
    @Deprecated(message = "This RPC is deprecated.")
    public suspend fun sendSessionConfig(request: DataSync.SessionConfig,
        headers: Metadata = Metadata()): DataSync.Ack = unaryRpc(
      channel,
      SyncGrpc.getSendSessionConfigMethod(),
      request,
      callOptions,
      headers
    )
    /**
     * Executes this RPC and returns the response message, suspending until the RPC completes
     * with [`Status.OK`][Status].  If the RPC completes with another status, a corresponding
     * [StatusException] is thrown.  If this coroutine is cancelled, the RPC is also cancelled
     * with the corresponding exception as a cause.
     *
     * @param request The request message to send to the server.
     *
     * @param headers Metadata to attach to the request.  Most users will not need this.
     *
     * @return The single response from the server.
     */
    public suspend fun getPresignedAssetUploadURL(request: DataSync.PresignedAssetUploadRequest,
        headers: Metadata = Metadata()): DataSync.PresignedAssetUploadResponse = unaryRpc(
      channel,
      SyncGrpc.getGetPresignedAssetUploadURLMethod(),
      request,
      callOptions,
      headers
    )
    /**
     * Executes this RPC and returns the response message, suspending until the RPC completes
     * with [`Status.OK`][Status].  If the RPC completes with another status, a corresponding
     * [StatusException] is thrown.  If this coroutine is cancelled, the RPC is also cancelled
     * with the corresponding exception as a cause.
     *
     * @param request The request message to send to the server.
     *
     * @param headers Metadata to attach to the request.  Most users will not need this.
     *
     * @return The single response from the server.
     */
    public suspend fun startSession(request: DataSync.SessionConfig, headers: Metadata =
        Metadata()): DataSync.SessionStart = unaryRpc(
      channel,
      SyncGrpc.getStartSessionMethod(),
      request,
      callOptions,
      headers
    )
    /**
     * Executes this RPC and returns the response message, suspending until the RPC completes
     * with [`Status.OK`][Status].  If the RPC completes with another status, a corresponding
     * [StatusException] is thrown.  If this coroutine is cancelled, the RPC is also cancelled
     * with the corresponding exception as a cause.
     *
     * @param request The request message to send to the server.
     *
     * @param headers Metadata to attach to the request.  Most users will not need this.
     *
     * @return The single response from the server.
     */
    public suspend fun endSession(request: DataSync.SessionEndRequest, headers: Metadata =
        Metadata()): DataSync.EndSessionAck = unaryRpc(
      channel,
      SyncGrpc.getEndSessionMethod(),
      request,
      callOptions,
      headers
    )
  }

  /**
   * Skeletal implementation of the alrenix.Sync service based on Kotlin coroutines.
   */
  public abstract class SyncCoroutineImplBase(
    coroutineContext: CoroutineContext = EmptyCoroutineContext,
  ) : AbstractCoroutineServerImpl(coroutineContext) {
    /**
     * Returns the response to an RPC for alrenix.Sync.SendPacket.
     *
     * If this method fails with a [StatusException], the RPC will fail with the corresponding
     * [io.grpc.Status].  If this method fails with a [java.util.concurrent.CancellationException],
     * the RPC will fail
     * with status `Status.CANCELLED`.  If this method fails for any other reason, the RPC will
     * fail with `Status.UNKNOWN` with the exception as a cause.
     *
     * @param request The request from the client.
     */
    public open suspend fun sendPacket(request: DataSync.DataPacket): DataSync.DataPacketResponse
        = throw
        /**
         * The default reply is UNIMPLEMENTED, so a subclass only overrides the RPCs it serves. The
         * client sees this status as a StatusException.
         */
        StatusException(UNIMPLEMENTED.withDescription("Method alrenix.Sync.SendPacket is unimplemented"))

    /**
     * Returns the response to an RPC for alrenix.Sync.SendSessionConfig.
     *
     * If this method fails with a [StatusException], the RPC will fail with the corresponding
     * [io.grpc.Status].  If this method fails with a [java.util.concurrent.CancellationException],
     * the RPC will fail
     * with status `Status.CANCELLED`.  If this method fails for any other reason, the RPC will
     * fail with `Status.UNKNOWN` with the exception as a cause.
     *
     * @param request The request from the client.
     */
    @Deprecated(message = "This RPC is deprecated.")
    public open suspend fun sendSessionConfig(request: DataSync.SessionConfig): DataSync.Ack = throw
        /**
         * Still registered in bindService despite the deprecation, so clients that call it get
         * UNIMPLEMENTED unless a subclass overrides it.
         */
        StatusException(UNIMPLEMENTED.withDescription("Method alrenix.Sync.SendSessionConfig is unimplemented"))

    /**
     * Returns the response to an RPC for alrenix.Sync.GetPresignedAssetUploadURL.
     *
     * If this method fails with a [StatusException], the RPC will fail with the corresponding
     * [io.grpc.Status].  If this method fails with a [java.util.concurrent.CancellationException],
     * the RPC will fail
     * with status `Status.CANCELLED`.  If this method fails for any other reason, the RPC will
     * fail with `Status.UNKNOWN` with the exception as a cause.
     *
     * @param request The request from the client.
     */
    public open suspend fun getPresignedAssetUploadURL(request:
        DataSync.PresignedAssetUploadRequest): DataSync.PresignedAssetUploadResponse = throw
        /**
         * Without an override, clients asking for an upload URL get UNIMPLEMENTED and no URL.
         */
        StatusException(UNIMPLEMENTED.withDescription("Method alrenix.Sync.GetPresignedAssetUploadURL is unimplemented"))

    /**
     * Returns the response to an RPC for alrenix.Sync.StartSession.
     *
     * If this method fails with a [StatusException], the RPC will fail with the corresponding
     * [io.grpc.Status].  If this method fails with a [java.util.concurrent.CancellationException],
     * the RPC will fail
     * with status `Status.CANCELLED`.  If this method fails for any other reason, the RPC will
     * fail with `Status.UNKNOWN` with the exception as a cause.
     *
     * @param request The request from the client.
     */
    public open suspend fun startSession(request: DataSync.SessionConfig): DataSync.SessionStart =
        throw
        /**
         * Without an override, every StartSession call fails with UNIMPLEMENTED and no
         * SessionStart is returned.
         */
        StatusException(UNIMPLEMENTED.withDescription("Method alrenix.Sync.StartSession is unimplemented"))

    /**
     * Returns the response to an RPC for alrenix.Sync.EndSession.
     *
     * If this method fails with a [StatusException], the RPC will fail with the corresponding
     * [io.grpc.Status].  If this method fails with a [java.util.concurrent.CancellationException],
     * the RPC will fail
     * with status `Status.CANCELLED`.  If this method fails for any other reason, the RPC will
     * fail with `Status.UNKNOWN` with the exception as a cause.
     *
     * @param request The request from the client.
     */
    public open suspend fun endSession(request: DataSync.SessionEndRequest):
        DataSync.EndSessionAck = throw
        /**
         * Without an override, EndSession fails with UNIMPLEMENTED, so clients get no
         * EndSessionAck.
         */
        StatusException(UNIMPLEMENTED.withDescription("Method alrenix.Sync.EndSession is unimplemented"))

    /**
     * Binds all five handlers to this instance, so any method a subclass leaves alone answers with
     * UNIMPLEMENTED rather than being absent. Builder.build() checks the bound methods against the
     * service descriptor, so a method added to SyncGrpc without a matching addMethod here fails
     * when the service is bound. Each handler runs in the coroutine context given to the
     * constructor.
     */
    final override fun bindService(): ServerServiceDefinition =
        builder(getServiceDescriptor())
      .addMethod(unaryServerMethodDefinition(
      context = this.context,
      descriptor = SyncGrpc.getSendPacketMethod(),
      implementation = ::sendPacket
    ))
      .addMethod(unaryServerMethodDefinition(
      context = this.context,
      descriptor = SyncGrpc.getSendSessionConfigMethod(),
      implementation = ::sendSessionConfig
    ))
      .addMethod(unaryServerMethodDefinition(
      context = this.context,
      descriptor = SyncGrpc.getGetPresignedAssetUploadURLMethod(),
      implementation = ::getPresignedAssetUploadURL
    ))
      .addMethod(unaryServerMethodDefinition(
      context = this.context,
      descriptor = SyncGrpc.getStartSessionMethod(),
      implementation = ::startSession
    ))
      .addMethod(unaryServerMethodDefinition(
      context = this.context,
      descriptor = SyncGrpc.getEndSessionMethod(),
      implementation = ::endSession
    )).build()
  }
}
