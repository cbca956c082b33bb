package mapentity

import androidx.test.core.app.ApplicationProvider
import com.pelberen.sdk.models.entities.GeofenceExtendedData
import com.pelberen.sdk.models.entities.MapEntity
import com.pelberen.sdk.models.entities.poi.PoiExtendedData
import app.location2.LocationService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.HostKeyStore
import start.waitFor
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

/** A poi that arrives after the cached ones were loaded gets its location text as those do. */
@RunWith(RobolectricTestRunner::class)
class MapEntityServiceAddedPoiTest {

    @Test
    fun poiAddedAfterLoadGetsItsLocationText() {
        HostKeyStore.install()
        val service = MapEntityService()
        service.context = ApplicationProvider.getApplicationContext()
        service.geocoder = object : LocationService() {
            override fun reverseGeocode(lat: Double, lon: Double) = "42 Mill Road"
        }
        service.initialize()
        service.loadCaches()

        val poi = PoiExtendedData().apply { id = "p1"; displayName = "Gate"; location = listOf(-0.1276, 51.5072) }
        service.onEvent(MapExtendedDataEvent(mapOf<String, MapEntity>("p1" to poi), false))
        waitFor("the poi's location text", 10) { service.poiCache["p1"]?.locationText == "42 Mill Road" }
    }
}
