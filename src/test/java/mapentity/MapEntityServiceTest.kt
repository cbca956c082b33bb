package mapentity

import androidx.test.core.app.ApplicationProvider
import com.pelberen.sdk.models.entities.GeofenceExtendedData
import com.pelberen.sdk.models.entities.MapEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.HostKeyStore
import tasks.MapExtendedDataEvent

/**
 * A full load of the map's entities replaces what the service holds: a geofence that the server no longer sends is
 * gone from the geofences the service hands out, as it is from the database.
 */
@RunWith(RobolectricTestRunner::class)
class MapEntityServiceTest {

    private fun fence(id: String) = GeofenceExtendedData().apply { this.id = id; displayName = "Fence $id" }

    @Test
    fun fullLoadDropsGeofencesNoLongerSent() {
        HostKeyStore.install()
        val service = MapEntityService()
        service.context = ApplicationProvider.getApplicationContext()
        service.initialize()

        service.onEvent(MapExtendedDataEvent(mapOf<String, MapEntity>("g1" to fence("g1"), "g2" to fence("g2")), true))
        assertEquals(setOf("g1", "g2"), service.geofences.keys)

        service.onEvent(MapExtendedDataEvent(mapOf<String, MapEntity>("g1" to fence("g1")), true))
        assertEquals(setOf("g1"), service.geofences.keys)
    }
}
