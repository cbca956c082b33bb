package org.weltalin.android_sdk

import alrenix.DataSync
import alrenix.SyncGrpcKt
import alrenix.dataPacket
import alrenix.inertialData
import io.grpc.InsecureServerCredentials
import io.grpc.okhttp.OkHttpServerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's gRPC client sends a batch of sensor data to a Sync server on this machine, which holds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GrpcClientSyncTest {

    private val received = CopyOnWriteArrayList<DataSync.DataPacket>()

    private val service = object : SyncGrpcKt.SyncCoroutineImplBase() {
        override suspend fun sendPacket(request: DataSync.DataPacket): DataSync.DataPacketResponse {
            received += request
            return DataSync.DataPacketResponse.getDefaultInstance()
        }
    }

    private val tokens = object : TokenProvider {
        override suspend fun getToken() = AuthToken("access", "refresh", "customer")
    }

    @Test
    fun batchReachesTheServer() = runBlocking {
        val server = OkHttpServerBuilder.forPort(0, InsecureServerCredentials.create()).addService(service).build().start()
        val client = GrpcClient.open("127.0.0.1:${server.port}", tokens)
        try {
            val packet = dataPacket {
                sessionId = "session-1"
                accelerometer += inertialData { timestamp = 10; x = 0.5f; y = -1f; z = 9.8f }
                accelerometer += inertialData { timestamp = 20; x = 0.6f; y = -1.1f; z = 9.7f }
            }
            val rtt = client.sync(packet)

            assertFalse(rtt.response.hasEndReason())
            assertEquals(packet.serializedSize, rtt.bytes)
            assertEquals(listOf(packet), received)
            assertEquals(9.7f, received.single().accelerometerList[1].z)
        } finally {
            client.close()
            server.shutdownNow()
        }
    }
}
