package app.helpers

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import app.autologout.NetworkCallbackReceiver
import app.device.AndroidConnectivityMonitor
import com.pelberen.sdk.models.ConnectionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A connectivity change that Android reports reaches its handler over the app's event bus. With the app started, the
 * connectivity monitor is made by its own factory (which puts it on the GENERAL bus) and the default-network callback
 * is registered as the SDK manager registers it. Android then reports that the default network is a validated Wi-Fi
 * network: NetworkCallbackReceiver posts a NetworkChangedEvent on the default bus, and the monitor's handler takes up
 * the new connection state.
 */
@RunWith(RobolectricTestRunner::class)
class EventDeliveryTest {

    @Test
    fun networkChangeReachesTheConnectivityMonitor() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val monitor = AndroidConnectivityMonitor.getInstance(app)
        NetworkCallbackReceiver(app).register()
        assertNotEquals(ConnectionType.Wifi, monitor.connectionType)

        // Android: the default network is now Wi-Fi with validated internet, and its callbacks hear of it.
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        ShadowLooper.idleMainLooper()

        assertEquals(ConnectionType.Wifi, monitor.connectionType)
        assertTrue(monitor.connected)
        assertEquals(ConnectionType.Wifi, monitor.currentData.connectionType)
    }
}
