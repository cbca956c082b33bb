/*
 * Fetches supervisor map data for the visible map area from a Retrofit API and turns each fetch
 * into per-item deltas against the previous fetch. Markers, accuracy circles and polygons each
 * keep a map of deltas across calls. Each diff pass marks every stored entry UNDEFINED, overwrites
 * the entries present in the new data with NEW, UPDATED or SUSTAIN, and turns the rest into
 * REMOVE. getMarkers also rebuilds the circle deltas, so getCircles returns whatever the latest
 * getMarkers call left behind. runCycle and shutdown forward to the three held repositories, and
 * the companion builds the API and stores two boolean preferences.
 */
package com.calvelia.nfresponder.apis.features.map.repo

import android.content.Context
import app.map.overlay.LockRepository
import app.map.overlay.SettingsRepository
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.network.api.IncidentApi
import app.work.SuspendableWorker
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.model.CircleData
import com.calvelia.nfresponder.apis.features.map.model.CircleDataDelta
import com.calvelia.nfresponder.apis.features.map.model.ClassType
import com.calvelia.nfresponder.apis.features.map.model.Diff
import com.calvelia.nfresponder.apis.features.map.model.MarkerData
import com.calvelia.nfresponder.apis.features.map.model.MarkerDataDelta
import com.calvelia.nfresponder.apis.features.map.model.Markers
import com.calvelia.nfresponder.apis.features.map.model.NProjection
import com.calvelia.nfresponder.apis.features.map.model.PolygonFeature
import com.calvelia.nfresponder.apis.features.map.model.PolygonFeatureDelta
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.converter.gson.GsonConverterFactory
import geo.toLatLng
import okhttp3.Response
import retrofit2.Retrofit

class SupervisorMapRepo(context: Context) : SuspendableWorker {
    /**
     * Cache from incident id to assign id, filled by getAssignId. Nothing shown clears it, so each
     * incident id costs at most one incident request per instance.
     */
    private val assignIds = mutableMapOf<Long, String>()
    /**
     * Keyed by clazz.id. Entries are never deleted here: an id that disappears stays in the map
     * and is reported as REMOVE on every later call until it reappears.
     */
    private val markerDeltas = mutableMapOf<Long, MarkerDataDelta>()
    private val circleDeltas = mutableMapOf<Long, CircleDataDelta>()
    private val polygonDeltas = mutableMapOf<Long, PolygonFeatureDelta>()

    val mapDataStore = LockRepository(context)
    val filtersRepo = FiltersRepo(context)
    val syncRepo = SettingsRepository(context)

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor())
        .build()

    /**
     * Built on first use, so ServerUrlBuilder supplies the base URL at that moment rather than at
     * construction.
     */
    private val mapApi by lazy {
        createMapApi()
    }

    val repoMapDataStore: LockRepository
        get() = mapDataStore

    val repoFiltersRepo: FiltersRepo
        get() = filtersRepo

    val repoSyncRepo: SettingsRepository
        get() = syncRepo

    /**
     * Forwards the cycle to the map data store, then the filters, then the sync settings.
     */
    override suspend fun runCycle() {
        repoMapDataStore.runCycle()
        filtersRepo.runCycle()
        repoSyncRepo.runCycle()
    }

    /**
     * When includeCircles is false, every stored circle delta is set to REMOVE in place. The list
     * holds the same delta objects, and the next diffCircles pass resets them.
     */
    fun getCircles(includeCircles: Boolean): List<CircleDataDelta> {
        if (!includeCircles) {
            circleDeltas.forEach { it.value.diff = Diff.REMOVE }
        }
        return circleDeltas.values.toList()
    }

    /**
     * Requests markers inside the projection's corners. If buildFilters returns null, every show
     * flag is sent as false.
     */
    suspend fun getMarkers(projection: NProjection): List<MarkerDataDelta> {
        val configStore = ConfigurationStore.getInstance()

        val filters = filtersRepo.buildFilters()
        val markers = mapApi.getSupervisorMap(
            authorization = ApiClient.defaults.authorizationHeader(),
            org = configStore.orgId,
            userId = configStore.userDetails.userId,
            northEastCornerLat = projection.northEastCornerLat,
            northEastCornerLong = projection.northEastCornerLong,
            southWestCornerLat = projection.southWestCornerLat,
            southWestCornerLong = projection.southWestCornerLong,
            showIncidents = filters?.showIncidents ?: false,
            showResponder = filters?.showResponder ?: false,
            showUsers = filters?.showUsers ?: false,
            showUnits = filters?.showUnits ?: false,
            showAssets = filters?.showAssets ?: false,
            showPois = filters?.showPois ?: false,
        )

        // Accuracy must be filled before diffCircles, because circle changes are detected by
        // comparing accuracy. Assign ids are attached before diffing so the stored MarkerData
        // carries them.
        fillMissingAccuracy(markers)
        attachAssignId(markers)
        // Normal markers
        val markerDiffs = diffMarkers(markers.markerData)

        // Circles based on incident accuracy; Diff is ignored
        diffCircles(markers.markerData)

        return markerDiffs
    }

    override suspend fun shutdown() {
        repoMapDataStore.shutdown()
        filtersRepo.shutdown()

        repoSyncRepo.shutdown()
    }

    private fun diffMarkers(markerDataList: List<MarkerData>) : List<MarkerDataDelta> {
        // Reset step: any entry still UNDEFINED after the loop below was absent from this fetch.
        markerDeltas.forEach { entry -> entry.value.diff = Diff.UNDEFINED }
        markerDataList.forEach {
            // Markers without properties or clazz are skipped. A later marker with an id already
            // written in this pass replaces the earlier one and is compared against it.
            it.properties?.clazz?.let { clz ->
                if (markerDeltas.containsKey(clz.id)) {
                    // Example: stored ids {1, 2} and fetched ids {2, 3}. Id 2 becomes UPDATED if
                    // its location differs and SUSTAIN otherwise, id 3 becomes NEW, and id 1
                    // becomes REMOVE below.
                    if (hasMarkerMoved(it, markerDeltas[clz.id]?.markerData)) {
                        markerDeltas[clz.id] = MarkerDataDelta(it, Diff.UPDATED)
                    } else {
                        markerDeltas[clz.id] = MarkerDataDelta(it, Diff.SUSTAIN)
                    }
                } else {
                    markerDeltas[clz.id] = MarkerDataDelta(it, Diff.NEW)
                }
            }
        }

        markerDeltas.forEach { entry ->
            if (entry.value.diff == Diff.UNDEFINED) {
                entry.value.diff = Diff.REMOVE
            }
        }

        return markerDeltas.values.toList()
    }

    private fun diffCircles(markerDataList: List<MarkerData>) : List<CircleDataDelta> {
        circleDeltas.forEach { entry -> entry.value.diff = Diff.UNDEFINED }

        markerDataList.forEach {
            it.properties?.clazz?.let { clz ->
                if (circleDeltas.containsKey(clz.id)) {
                    // Changed when there is no prior circle, when the accuracy differs, or when
                    // the location differs. toCircleData is called again to build the stored
                    // value.
                    if (isCircleChanged(it.toCircleData(), circleDeltas[clz.id]?.circleData)) {
                        circleDeltas[clz.id] = CircleDataDelta(it.toCircleData(), Diff.UPDATED)
                    } else {
                        circleDeltas[clz.id] = CircleDataDelta(it.toCircleData(), Diff.SUSTAIN)
                    }
                } else {
                    circleDeltas[clz.id] = CircleDataDelta(it.toCircleData(), Diff.NEW)
                }
            }
        }

        circleDeltas.forEach { entry ->
            if (entry.value.diff == Diff.UNDEFINED) {
                entry.value.diff = Diff.REMOVE
            }
        }

        return circleDeltas.values.toList()
    }

    private suspend fun attachAssignId(markers: Markers) {
        // The !! throws if this org config entry is missing. The check is a substring match on
        // "1", not an equality test.
        val isIncidentAssetIdConfigured =
            ConfigurationStore.getInstance().orgConfigs[237]!!.contains("1")

        markers.markerData.forEach {
            val id = it.properties?.clazz?.id ?: return@forEach
            // Mission markers look up an assign id only when the config flag is set. All other
            // markers use their numeric id as text.
            val assignId: String = if ((it.classType == ClassType.Mission)
                && isIncidentAssetIdConfigured) {
                getAssignId(id)
            } else {
                id.toString()
            }

            it.properties.clazz.assignId = assignId
        }
    }

    /**
     * Results are cached, including the empty string, so an incident whose lookup returned no
     * responses is not requested again.
     */
    private suspend fun getAssignId(incidentId: Long) : String {
        if (assignIds.containsKey(incidentId)) {
            return assignIds[incidentId]!!
        }

        val incident = mapApi.getIncident(
            authorization = ApiClient.defaults.authorizationHeader(),
            org = ConfigurationStore.getInstance().orgId,
            incidentId = incidentId,
            showIncidentDetails = true)

        // Only the first query response is used. A missing assignedId falls back to the incident
        // id as text.
        assignIds[incidentId] = if (incident.incidentQueryResponses.isEmpty()) {
            ""
        } else {
            incident.incidentQueryResponses[0].incidentDetailsSection?.assignedId
                ?: incidentId.toString()
        }

        return assignIds[incidentId]!!
    }

    suspend fun getPolygons(projection : NProjection) : List<PolygonFeatureDelta> {
        // With the polygon filter off, the list is empty, so every stored polygon is reported as
        // REMOVE.
        val isPolygonFilterEnabled = filtersRepo.isFilterEnabled(R.string.polygonFilter)
        val configStore = ConfigurationStore.getInstance()
        val polygonFeatures = if (!isPolygonFilterEnabled) {
            emptyList<PolygonFeature>()
        } else {
            mapApi.getPolygons(
                authorization = ApiClient.defaults.authorizationHeader(),
                org = configStore.orgId,
                northEastCornerLat = projection.northEastCornerLat,
                northEastCornerLong = projection.northEastCornerLong,
                southWestCornerLat = projection.southWestCornerLat,
                southWestCornerLong = projection.southWestCornerLong
            ).features
        }

        return diffPolygons(polygonFeatures)
    }

    /**
     * Polygons have no UPDATED state: a known id is always SUSTAIN, even though its stored feature
     * is replaced by the new one.
     */
    private fun diffPolygons(polygonFeatures: List<PolygonFeature>) : List<PolygonFeatureDelta> {
        polygonDeltas.forEach { entry -> entry.value.diff = Diff.UNDEFINED }

        polygonFeatures.forEach {
            if (polygonDeltas.containsKey(it.id)) {
                polygonDeltas[it.id] = PolygonFeatureDelta(it, Diff.SUSTAIN)
            } else {
                polygonDeltas[it.id] = PolygonFeatureDelta(it, Diff.NEW)
            }
        }

        polygonDeltas.forEach { entry ->
            if (entry.value.diff == Diff.UNDEFINED) entry.value.diff = Diff.REMOVE
        }

        return polygonDeltas.values.toList()
    }

    private fun isCircleChanged(
        newCircleData: CircleData,
        orgCircleData: CircleData?
    ): Boolean {
        // The location test is "!= true", so a null geometry on either side, or on both, counts as
        // changed.
        if (orgCircleData == null ||
            (newCircleData.properties?.accuracy != orgCircleData.properties?.accuracy) ||
            (newCircleData.markerGeometry?.toLatLng()?.equals(orgCircleData.markerGeometry?.toLatLng()) != true)) {
            return true
        }

        return false
    }

    private fun hasMarkerMoved(
        newMarkerData: MarkerData,
        orgMarkerData: MarkerData?
    ): Boolean {
        // With no previous data the marker is treated as unmoved and ends up SUSTAIN rather than
        // UPDATED.
        if (orgMarkerData == null) {
            return false
        }
        // As with circles, a null geometry on either side counts as moved.
        return newMarkerData.markerGeometry?.toLatLng()?.equals(orgMarkerData.markerGeometry?.toLatLng()) != true
    }

    /**
     * Two passes. The first records the last positive accuracy seen for each clazz.id. The second
     * copies that value into markers of the same id whose accuracy is exactly 0.0. Example: two
     * markers with id 5 and accuracies 0.0 and 12.5 both end with 12.5. Negative accuracies are
     * neither recorded nor replaced.
     */
    private fun fillMissingAccuracy(markers: Markers) {
        val accuracies = mutableMapOf<Long, Double>()
        markers.markerData.forEach {
            val clazz = it.properties?.clazz ?: return@forEach
            val accuracy = it.properties.accuracy
            if (accuracy > 0.0) {
                accuracies[clazz.id] = accuracy
            }
        }

        markers.markerData.forEach {
            val clazz = it.properties?.clazz ?: return@forEach
            val accuracy = it.properties.accuracy
            if (accuracy == 0.0 && accuracies.containsKey(clazz.id)) {
                it.properties.accuracy = accuracies[clazz.id] ?: 0.0
            }
        }
    }

    /**
     * Copies ApiClient's default headers onto every request. header() replaces any existing header
     * of the same name.
     */
    private class HeaderInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val newRequest = chain.request().newBuilder()
            ApiClient.defaults.headers().forEach {
                newRequest.header(it.key, it.value)
            }
            return chain.proceed(newRequest.build())
        }
    }

    companion object {
        /**
         * Uses lenient Gson parsing and its own OkHttp client with the header interceptor. The
         * trailing "/" is appended because Retrofit requires a base URL that ends in a slash.
         */
        private fun createMapApi() =
            Retrofit.Builder()
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .setLenient()
                            .create()
                    )
                )
                .baseUrl(ServerUrlBuilder().buildEncodedPath().toString() + "/")
                .client(
                    OkHttpClient.Builder()
                        .addInterceptor(HeaderInterceptor())
                        .build()
                )
                .build()
                .create(IncidentApi::class.java)

        /**
         * The "isNavigateFromMenu" preferences file holds both flags in this companion. apply()
         * writes asynchronously.
         */
        fun setNavigateFromMenu(context: Context, isNavigateFromMenu: Boolean) {
            val sharedPreferences = context.getSharedPreferences(
                "isNavigateFromMenu",
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putBoolean("isNavigateFromMenu", isNavigateFromMenu).apply()
        }

        fun isNavigateFromMenu(context: Context): Boolean {
            val sharedPreferences = context.getSharedPreferences(
                "isNavigateFromMenu",
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean("isNavigateFromMenu", false)
        }

        /**
         * Writes the isLandscapeShowMap key, despite the parameter's name. Both readers default to
         * false when the key has never been written.
         */
        fun setLandscapeShowMap(context: Context, isNavigateFromMenu: Boolean) {
            val sharedPreferences = context.getSharedPreferences(
                "isNavigateFromMenu",
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putBoolean("isLandscapeShowMap", isNavigateFromMenu).apply()
        }

        fun isLandscapeShowMap(context: Context): Boolean {
            val sharedPreferences = context.getSharedPreferences(
                "isNavigateFromMenu",
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean("isLandscapeShowMap", false)
        }
    }
}
