package com.calvelia.nfresponder.apis.features.reporter.presentation

import android.app.Application
import android.location.Location
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.location3.LocationRequest2
import app.incident.CallCenterData
import app.incident.MissionKind
import app.incident.ReporterAlert
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.model.FormKeys
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.repo.ReporterRepo
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.LocationSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.incident.ContactPersonsSection
import app.incident.DynamicField
import app.incident.DynamicFieldsSection
import app.incident.IncidentDetailsData
import app.incident.IncidentDetailsSection
import app.incident.IncidentReportRequest
import app.incident.IncidentReportResponse
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.ReportType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.systemstate.AutoOnSceneEngine
import java.io.IOException
import places.PlaceAddressUtils
import reporter.OfflineNotifier
import util2.StringResolver

/**
 * State shared by the reporter screen and its steps (type, location, form): the chosen incident
 * type, the address, the form fields, and the navigation and status events between the steps.
 */
class ReporterViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = ReporterRepo(application)

    //------------------------------------------------------------------------------------------
    // Incident type
    //------------------------------------------------------------------------------------------

    private val selectedType = MutableLiveData<MissionKind?>(null)

    /** The incident type chosen in the type step; null until one is chosen. */
    val incidentTypes: LiveData<MissionKind?>
        @JvmName("selectedIncidentType") get() = selectedType

    fun getIncidentTypes(): LiveData<MissionKind?> = selectedType

    private val allIncidentTypes = MutableLiveData<Resource<List<MissionKind>>>()

    /**
     * The types the user may report; loaded once, and again after a failed load.
     */
    fun fetchIncidentTypes(): LiveData<Resource<List<MissionKind>>> {
        val current = allIncidentTypes.value
        if (current == null || current.status == Resource.Status.ERROR) {
            allIncidentTypes.value = Resource.loading(emptyList())
            viewModelScope.launch(Dispatchers.IO) {
                val result = try {
                    Resource.success(repo.getIncidentTypes())
                } catch (e: Exception) {
                    Resource.error(e.message, emptyList<MissionKind>())
                }
                allIncidentTypes.postValue(result)
            }
        }
        return allIncidentTypes
    }

    /**
     * Choosing another type drops the form fields of the one before.
     */
    fun setIncidentType(incidentType: MissionKind) {
        if (selectedType.value?.id != incidentType.id) {
            currentFormFields = null
        }
        selectedType.value = incidentType
        postTagStatus(ReporterFragment.Tag.BREADCRUMB, ReporterFragment.Tag.TYPE, Resource.Status.SUCCESS)
    }

    /** True when the chosen type has a form. */
    fun hasRequiredField(): Boolean = selectedType.value?.hasForm == true

    //------------------------------------------------------------------------------------------
    // Form
    //------------------------------------------------------------------------------------------

    private var currentFormFields: List<FieldRecord>? = null

    /** The title of the chosen type's form; empty when there is none. */
    val formTitle: String
        @JvmName("formTitleValue") get() =
            selectedType.value?.kindTemplates?.firstOrNull()?.templateName ?: ""

    fun getFormTitle(): String = formTitle

    fun getFormFields(formKeys: FormKeys): LiveData<Resource<List<FieldRecord>>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            val cached = repo.getCachedFormFields(formKeys)
            if (cached != null) {
                currentFormFields = cached
                emit(Resource.success(cached))
                return@liveData
            }
            emit(Resource.loading(emptyList()))
            try {
                val fields = repo.getFormFields(formKeys)
                currentFormFields = fields
                emit(Resource.success(fields))
            } catch (e: Exception) {
                emit(Resource.error(e.message, emptyList<FieldRecord>()))
            }
        }

    fun getCurrentFormFields(): List<FieldRecord>? = currentFormFields

    fun getFormLansaVex(): List<FieldRecord> = currentFormFields ?: emptyList()

    /** True once no mandatory field of the form is empty: the report may be sent. */
    val hasUnfilledField: Boolean
        @JvmName("hasUnfilledFieldValue") get() =
            currentFormFields?.none { it.isMissingRequired() } ?: true

    fun hasUnfilledField(): Boolean = hasUnfilledField

    //------------------------------------------------------------------------------------------
    // Location
    //------------------------------------------------------------------------------------------

    /** The address the report is for. */
    var currentAddress: AddressResult = AddressResult.createUndefined()

    /** Set by the location step's form so it can be reached from here. */
    var addressCallbackUpdate: Any? = null

    /** Whom the report goes to, for the address last fetched. */
    var callCenterData: CallCenterData = CallCenterData.empty
        private set

    /** The points of interest of the organisation, once fetched. */
    val addressHistory: List<AddressResult>
        get() = repo.poiCache

    private val pois = MutableLiveData<Resource<List<AddressResult>>>()

    fun fetchPois(): LiveData<Resource<List<AddressResult>>> {
        val current = pois.value
        if (current == null || current.status == Resource.Status.ERROR) {
            pois.value = Resource.loading(emptyList())
            viewModelScope.launch(Dispatchers.IO) {
                val result = try {
                    Resource.success(repo.getPois())
                } catch (e: Exception) {
                    Resource.error(e.message, emptyList<AddressResult>())
                }
                pois.postValue(result)
            }
        }
        return pois
    }

    fun isCurrentAddressComplete(): Boolean = currentAddress.hasCoordinates()

    /**
     * Completes the address: a point of interest is read with its details, a bare position gets
     * the closest point of interest when there is one. The call centre for the place is fetched
     * along.
     */
    fun fetchLocation(requestedAddress: AddressResult?): LiveData<Resource<AddressResult>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            // No address, or one without a position (the step's first fetch), asks for the device's
            // own position, as the map's center button does.
            val addressResult = requestedAddress?.takeUnless { it.isLocationMissing() }
                ?: LocationRequest2.create(getApplication()).getCurrentLocation(CURRENT_LOCATION_TIMEOUT_MS)
                    ?.let { AddressResult.createFromLocation(location = it) }
                ?: AddressResult.createUndefined()
            emit(Resource.loading(addressResult))
            try {
                val poiId = addressResult.placeId.toLongOrNull()
                val resolved = when {
                    addressResult.type == AddressResult.Type.POI && poiId != null ->
                        repo.getPoi(poiId) ?: addressResult
                    !addressResult.isLocationMissing() ->
                        repo.getClosestPOI(addressResult.longitude, addressResult.latitude) ?: addressResult
                    else -> addressResult
                }
                callCenterData = if (!resolved.isLocationMissing()) {
                    repo.fetchAddressInfo(resolved.latitude, resolved.longitude)
                } else {
                    repo.fetchAddressInfo()
                }
                emit(Resource.success(resolved))
            } catch (e: Exception) {
                emit(Resource.error(e.message, addressResult))
            }
        }

    /** Matches of the last search among the points of interest. */
    val addressResults = MutableLiveData<Resource<List<AddressResult>>>()

    fun search(query: String) {
        val term = query.trim()
        val matches = repo.poiCache.filter {
            it.name?.contains(term, ignoreCase = true) == true ||
                it.address.contains(term, ignoreCase = true)
        }
        addressResults.value = if (matches.isEmpty()) Resource.empty(matches) else Resource.success(matches)
    }

    private var locationCallback: LocationCallback? = null

    /**
     * A location source for the map that passes on the device's fixes; each fix also goes to
     * onLocation.
     */
    fun startLocationUpdates(onLocation: (Location) -> Unit): LocationSource {
        val client = LocationServices.getFusedLocationProviderClient(getApplication<Application>())
        return object : LocationSource {
            override fun activate(listener: LocationSource.OnLocationChangedListener) {
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        result.lastLocation?.let {
                            listener.onLocationChanged(it)
                            onLocation(it)
                        }
                    }
                }
                locationCallback = callback
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL_MS).build()
                try {
                    client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                } catch (e: SecurityException) {
                    locationCallback = null
                }
            }

            override fun deactivate() {
                locationCallback?.let { client.removeLocationUpdates(it) }
                locationCallback = null
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Sending
    //------------------------------------------------------------------------------------------

    /**
     * Sends the report of the chosen type, address and form. Without a connection it is queued to
     * be sent later, with a notification that can abort it; the result is then an error.
     */
    fun sendReport(reportType: ReportType): LiveData<Resource<IncidentReportResponse?>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.loading(null))
            val kind = selectedType.value
            val address = currentAddress
            val userId = ConfigurationStore.instance.userId
            val request = IncidentReportRequest(
                orgId = ConfigurationStore.instance.orgId,
                incidentDetailsSection = IncidentDetailsSection(
                    IncidentDetailsData(
                        longitude = address.longitude,
                        latitude = address.latitude,
                        poiId = if (address.type == AddressResult.Type.POI) address.placeId.toLongOrNull() else null,
                        missionCreatorRole = reportType.ordinal,
                        missionKindId = kind?.id,
                        name = address.name,
                        floor2becauseTheBackEndIsFuckingTrashAlsoFYINameIsFAMILIY = address.floor,
                        building = address.building,
                        entrance = address.entrance,
                        apartment = address.apartment,
                        comment = address.comment,
                        siteFlank = address.siteFlank,
                        room = address.room,
                        roadDirection = address.roadDirection,
                        intersectionKM = address.intersectionKM,
                        intersectionBefore = address.intersectionBefore,
                        intersectionNumber = address.intersectionNumber,
                        roadName = address.roadName,
                        family = address.family,
                    )
                ),
                contactPersonsSection = ContactPersonsSection.empty,
                attachToAutomaticDispatch = reportType == ReportType.AUTO_DISPATCH,
                dispatchCallers = reportType == ReportType.SELF_DISPATCH,
                assetsSection = null,
                dynamicFieldsSection = currentFormFields?.let { fields ->
                    DynamicFieldsSection(
                        userId,
                        kind?.kindTemplates?.firstOrNull()?.templateId,
                        fields.map { DynamicField(it.id, it.fieldValue.value, it.fieldValue.selectedValues) }
                    )
                },
            )
            try {
                val response = repo.submitIncidentReport(request)
                AutoOnSceneEngine.getReportTypes()[response.incidentId] = reportType
                emit(Resource.success(response))
            } catch (e: IOException) {
                val app = getApplication<Application>()
                val incidentTime = System.currentTimeMillis()
                val jobId = (incidentTime % Int.MAX_VALUE).toInt()
                val typeText = kind?.displayName ?: StringResolver.resolve(app, R.string.yourIncident)
                repo.enqueueOfflineReport(jobId, incidentTime, typeText, request)
                OfflineNotifier(app).showAbortNotification(
                    jobId, R.drawable.ic_general_error,
                    StringResolver.resolve(app, R.string.offlinePendingTitle, typeText, PlaceAddressUtils.formatTimestamp(incidentTime)),
                    StringResolver.resolve(app, R.string.offlinePendingBody, typeText, PlaceAddressUtils.formatTimestamp(incidentTime))
                )
                emit(Resource.abort(e.message, null))
            } catch (e: Exception) {
                emit(Resource.error(e.message, null))
            }
        }

    //------------------------------------------------------------------------------------------
    // Events between the steps
    //------------------------------------------------------------------------------------------

    private val navigationEvents = MutableLiveData<Pair<ReporterFragment.Tag, ReporterFragment.Navigation>>()

    /** Which step is moving, and how. */
    val navigation: LiveData<Pair<ReporterFragment.Tag, ReporterFragment.Navigation>>
        get() = navigationEvents

    fun postNavigation(tag: ReporterFragment.Tag, navigation: ReporterFragment.Navigation) {
        navigationEvents.value = tag to navigation
    }

    private val tagStatusEvents = MutableLiveData<Pair<ReporterFragment.Tag, Pair<ReporterFragment.Tag, Resource.Status>>>()

    /** Status of a step, addressed to the part of the screen that shows it. */
    val tagStatus: LiveData<Pair<ReporterFragment.Tag, Pair<ReporterFragment.Tag, Resource.Status>>>
        get() = tagStatusEvents

    fun postTagStatus(target: ReporterFragment.Tag, step: ReporterFragment.Tag, status: Resource.Status) {
        tagStatusEvents.postValue(target to (step to status))
    }

    private val reporterErrors = MutableLiveData<ReporterAlert>()

    /** Alerts for the screen to show. */
    val reporterError: LiveData<ReporterAlert>
        get() = reporterErrors

    fun postReporterError(alert: ReporterAlert) {
        reporterErrors.postValue(alert)
    }

    override fun onCleared() {
        addressCallbackUpdate = null
        super.onCleared()
    }

    companion object {
        private const val LOCATION_INTERVAL_MS = 5_000L
        private const val CURRENT_LOCATION_TIMEOUT_MS = 5_000L
    }
}
