/*
 * Turns geofence rules from policies into registered device geofences, and reacts when the device
 * crosses one of them. runCycle checks the location permission and loads the fence database. It
 * then clears the old fences from the engine and from storage, registers entry fences from every
 * policy returned by the server and exit fences from the last stored policy, and finally
 * subscribes to policy changes. Each projection is kept in geoFenceDb while the fence itself lives
 * in geoFenceEngine, so every removeByType call is paired with removeGeofences to keep the two in
 * step. Crossing intents arrive through handle, are filtered for duplicates, looked up by id and
 * turned into notifications, emails, policy switches or server alerts.
 */
package com.calvelia.nfresponder.apis.features.geofence.repo

import alerts.AlertPolicyApi
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.email.EmailRequest
import app.receiver.IntentHandler
import app.json2.JsonParser2
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.policy2.FullPolicyStore
import util.ifNullOrEmpty
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.geofence.database.GeoFenceDb
import com.calvelia.nfresponder.apis.features.geofence.model.CrossReaction
import com.calvelia.nfresponder.apis.features.geofence.util.GeoFenceEngine
import com.calvelia.nfresponder.apis.features.geofence.util.GeoFenceEngine.GeoFenceEvent
import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItem
import com.calvelia.nfresponder.apis.features.proximity.location.DistancingApi
import com.calvelia.nfresponder.apis.features.proximity.location.DistancingNotifications
import com.calvelia.nfresponder.apis.features.proximity.repo.ProximityRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.transport.HttpRc
import geofence.alert.GeoFenceAlert
import geofence.alert.StatusDeduplicator
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import util2.resolve
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the IntentHandler for geofence intents; runCycle must run before handle can find any
 * projection, since it is what fills geoFenceDb.
 */
class GeoFenceRepoImpl constructor(private val context: Context) : IntentHandler, KoinComponent {

    /**
     * Resolved through Koin on first access rather than at construction.
     */
    private val policyStore: FullPolicyStore by inject()
    private val geoFenceDb = GeoFenceDb(context)
    private val geoFenceEngine = GeoFenceEngine(context)
    /**
     * Each crossing reaches handleGeoFenceCrossing only if recordStatus returns true for it.
     */
    private val crossingFilter = StatusDeduplicator(false)

    /**
     * Built on first use, so the server URL is read when the first request is made, not at
     * construction.
     */
    private val api by lazy { getApi() }

    /**
     * Returns null when the address is invalid or lacks lat, lon or radius, and both rule builders
     * then skip that rule; ruleIndex only feeds the fallback name.
     */
    private fun buildGeoFenceSpec(
        ruleIndex: Int,
        origRuleAddress: PolicyFullItem.Rules.Rule,
        events: List<GeoFenceEvent>
    ): GeoFenceEngine.GeoFenceSpec? {

        var ruleAddress = origRuleAddress.ruleAddress

        // an invalid primary rule falls back to the user's primary address
        if (origRuleAddress.ruleAddress.isPrimary && origRuleAddress.isValid().not()) {
            // The substitute keeps the rule's radius but has no polygonId, and it still has to
            // pass the validity check below.
            val userDetails = ConfigurationStore.getInstance().userDetails
            ruleAddress = PolicyFullItem.Rules.RuleAddress(
                userDetails.primaryLatitude,
                userDetails.primaryLongitude,
                userDetails.primaryAddress,
                true,
                ruleAddress.radius,
                null
            )
        }

        if (ruleAddress.isValid().not())
            return null

        // For index 3 this gives "undefined_3", used as the fallback name when the address is null
        // or empty.
        val nameId = "undefined_" + "$ruleIndex"
        val name = ruleAddress.address.ifNullOrEmpty(nameId)
        // Each coordinate is still null-checked after isValid, and any missing one drops the rule.
        val lat = ruleAddress.lat ?: return null
        val lon = ruleAddress.lon ?: return null
        val radius = ruleAddress.radius ?: return null
        val isPrimaryAddress = ruleAddress.isPrimary

        val polygonId = ruleAddress.polygonId

        return GeoFenceEngine.GeoFenceSpec(
            name,
            lat,
            lon,
            radius,
            isPrimaryAddress,
            polygonId,
            events
        )
    }

    /**
     * Looks up the projection registered under the crossing's id and performs each action enabled
     * in its reaction; the actions are independent, so several can fire for one crossing.
     */
    private suspend fun handleGeoFenceCrossing(indication: GeoFenceEngine.CrossingIndication) {

        when (indication) {
            is GeoFenceEngine.CrossingIndication.Entered -> {
            }
            is GeoFenceEngine.CrossingIndication.Exited -> {
            }
            is GeoFenceEngine.CrossingIndication.Dwelled -> {
            }
            is GeoFenceEngine.CrossingIndication.Unrecognised -> {
                indication.toString()
            }
        }

        // ignore indications without an id and unrecognised ones
        if (indication.id.isNullOrEmpty() || indication is GeoFenceEngine.CrossingIndication.Unrecognised)
            return

        // A crossing whose id is no longer in the database is ignored.
        val projection = geoFenceDb.findProjection(indication.id) ?: return

        // Entered, Exited and Dwelled each pick their own message; any other kind returns here.
        val entryRuleMessageId = when (indication) {
            is GeoFenceEngine.CrossingIndication.Entered -> R.string.geoFenceEntryMessage
            is GeoFenceEngine.CrossingIndication.Exited -> R.string.geoFenceExitMessage
            is GeoFenceEngine.CrossingIndication.Dwelled -> R.string.geoFenceDwellMessage
            else -> return
        }

        val actions = projection.reaction.actions
        // The reaction's name is passed to resolve together with the chosen string id.
        val message = context.resolve(entryRuleMessageId, projection.reaction.name)

        if (actions.promptUser)
            // handle runs this on the IO dispatcher, so the notification is switched to Main.
            withContext(Dispatchers.Main) {
                DistancingNotifications().showGeoFenceEntry(context, message)
            }

        if (actions.emailOrSendUser)
            // The Boolean result is not used here; when the user has no email, nothing is queued.
            sendEmail("GeoFence event", message)

        if (actions.changePolicy)
            // Does nothing when changePolicy is set but no target policy id is given.
            actions.switchToPolicyId?.let { policyId ->
                switchPolicy(policyId)
            }

        if (actions.sendAlert) {
            // Any failure of the token, the configuration or the request is swallowed, and no
            // alert is sent for fences without a polygonId; Entered gives the type-eleven alert,
            // Exited and Dwelled the type-twelve one.
            runCatching {
                val idToken = ApiClient.defaults.createAuthToken()
                val orgId = ConfigurationStore.getInstance().orgId
                val isPrimaryAddress = projection.geoFenceSpec.isPrimary
                val polygonId = projection.geoFenceSpec.polygonId ?: return@runCatching
                val alert = when (indication) {
                    is GeoFenceEngine.CrossingIndication.Entered -> GeoFenceAlert.createTypeElevenAlert(isPrimaryAddress, polygonId)
                    else -> GeoFenceAlert.createTypeTwelveAlert(isPrimaryAddress, polygonId)
                }

                api.insertPolygonAlert(idToken, orgId, alert)
            }
        }
    }

    /**
     * Queues the email through ProximityRepo rather than sending it, and returns true only when
     * the user's email is non-empty.
     */
    private fun sendEmail(subject: String, message: String): Boolean {
        val userDetails = ConfigurationStore.getInstance().userDetails
        userDetails.email?.length?.let {
            if (it > 0) {
                val proximityRepo = ProximityRepo(context)
                val userName = userDetails.userId
                val emailAddress = userDetails.email ?: "Undefined email"
                val emailRequest =
                    EmailRequest(userName, emailAddress, subject, message)
                proximityRepo.enqueueEmail(emailRequest)
                return true
            }
        }
        return false
    }

    /**
     * The policy is selected in the local store before the server call, whatever its outcome; true
     * is returned only when the response parses into valid UserDetails, which are then stored.
     */
    private suspend fun switchPolicy(switchToPolicyId: String): Boolean {
        policyStore.selectPolicy(switchToPolicyId)
        return when (val result = DistancingApi.upsertNewPolicy(switchToPolicyId)) {
            is HttpRc.HttpSuccess -> {
                UserDetails().fromJson(JsonParser2(result.data).getJson())
                    .takeIf { it.isValid }
                    ?.let { userDetails ->
                        ConfigurationStore.getInstance().setUserDetails(context, userDetails, true)
                    } != null
            }
            is HttpRc.HttpFailure -> {
                false
            }
        }
    }

    /**
     * Registers an Entrance fence for each usable entry rule of every policy the server returns. A
     * failure partway stops the loop but keeps the fences already registered. This method does not
     * save the database; the save at the end of buildExitRules covers it when called from
     * runCycle.
     */
    private suspend fun buildEntryRules() {

        runCatching {
            val idToken = ApiClient.defaults.createAuthToken()
            val orgId = ConfigurationStore.getInstance().orgId
            val policiesResponse = api.queryUserPolicies(idToken, orgId)
            val policyElement = policiesResponse.policies ?: return@runCatching
            for (policy in policyElement) {

                val rules = policy.rules ?: continue

                val entryRules = rules.entryRules ?: continue
                for (index in entryRules.indices) {
                    val entryRule = entryRules[index]

                    val geoFenceSpec = buildGeoFenceSpec(
                        index,
                        entryRule,
                        listOf(GeoFenceEvent.Entrance)
                    ) ?: continue

                    val geofenceCrossingActions = entryRule.geofenceCrossingActions
                    // Rules whose actions cannot be resolved to a valid set are skipped.
                    val reaction = resolveCrossingActions(geofenceCrossingActions) ?: continue
                    val rule =
                        CrossReaction.EntryRule(name = geoFenceSpec.name, geofenceCrossingActions = reaction)

                    // The engine registers the fence under the uniqueId that the database assigns
                    // to the projection.
                    val projection = geoFenceDb.register(policy.id, index, geoFenceSpec, rule)
                    geoFenceEngine.addGeofence(projection.uniqueId, projection.geoFenceSpec)
                }
            }
        }
    }

    /**
     * Exit fences are removed first, so a rebuild on policy change replaces the previous set
     * instead of adding to it; only the last stored policy supplies exit rules.
     */
    private suspend fun buildExitRules() {

        val obsoleteFences = geoFenceDb.removeByType(GeoFenceDb.Type.Exit)
        geoFenceEngine.removeGeofences(obsoleteFences)

        // Each early return still saves the database, so the removal above is persisted.
        val policy: PolicyFullItem = policyStore.last().asNullOrPolicy ?: run {
            geoFenceDb.save()
            return
        }

        val rules = policy.rules ?: run {
            geoFenceDb.save()
            return
        }

        val exitRules = rules.exitRules ?: run {
            geoFenceDb.save()
            return
        }

        for (index in exitRules.indices) {
            val exitRule = exitRules[index]
            val geoFenceSpec =
                buildGeoFenceSpec(index, exitRule, listOf(GeoFenceEvent.Leaving)) ?: continue
            val geofenceCrossingActions = exitRule.geofenceCrossingActions
            val reaction = resolveCrossingActions(geofenceCrossingActions) ?: continue
            val rule = CrossReaction.ExitRule(name = geoFenceSpec.name, geofenceCrossingActions = reaction)
            val projection = geoFenceDb.register(policy.id, index, geoFenceSpec, rule)
            geoFenceEngine.addGeofence(projection.uniqueId, projection.geoFenceSpec)
        }

        geoFenceDb.save()
    }

    /**
     * Null or action-less input is replaced by the shared empty actions; null is returned if the
     * result is not valid.
     */
    private fun resolveCrossingActions(geofenceCrossingActions: PolicyFullItem.GeofenceCrossingActions?): PolicyFullItem.GeofenceCrossingActions? {

        // if undefined or without action, substitute the empty crossing actions
        val reaction = if (geofenceCrossingActions == null || geofenceCrossingActions.noAction())
            PolicyFullItem.GeofenceCrossingActions.empty
        else
            geofenceCrossingActions

        return reaction.takeIf { it.isValid }
    }

    /**
     * Without fine location permission the cycle returns before touching any fence or storage.
     */
    override suspend fun runCycle() {

        // location permission is checked on every run

        when (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            PackageManager.PERMISSION_GRANTED -> {
            }
            else -> return
        }

        // Loading first lets removeByType find fences persisted by an earlier run so the engine
        // can unregister them.
        geoFenceDb.load()

        // remove previously registered fences
        val obsoleteEntryFences = geoFenceDb.removeByType(GeoFenceDb.Type.Exit)
        geoFenceEngine.removeGeofences(obsoleteEntryFences)
        val obsoleteExitFences = geoFenceDb.removeByType(GeoFenceDb.Type.Entry)
        geoFenceEngine.removeGeofences(obsoleteExitFences)

        // also clear the fences in storage
        geoFenceDb.clearPersisted()

        // build entry rules

        this.buildEntryRules()

        // build exit rules

        this.buildExitRules()

        // respond to a change in the user's policy set
        policyStore.addOnChangeListener(policyChangedListener)
    }

    /**
     * Rebuilds only the exit fences, on a GlobalScope coroutine that is not tied to this object's
     * lifetime.
     */
    private fun onPolicyChanged(repo: GeoFenceRepoImpl) {

        policyStore.last()

        GlobalScope.launch(Dispatchers.Default) {

            repo.buildExitRules()
        }
    }

    fun getContextForIntent(): Context {
        return context
    }

    /**
     * Returns at once; the crossings are decoded and handled one after another on the IO
     * dispatcher.
     */
    override fun handle(context: Context, intent: Intent) {

        GlobalScope.launch(Dispatchers.IO) {

            geoFenceEngine.getCrossings(intent).filter {
                crossingFilter.recordStatus(it)
            }.forEach {
                handleGeoFenceCrossing(it)
            }
        }
    }

    /**
     * Unregisters both fence types from the engine and clears them from storage.
     */
    override suspend fun shutdown() {

        policyStore.addOnStartListener(policyChangedListener)

        // remove the registered fences
        val committedExitFences = geoFenceDb.removeByType(GeoFenceDb.Type.Exit)
        geoFenceEngine.removeGeofences(committedExitFences)

        val committedEntryFences = geoFenceDb.removeByType(GeoFenceDb.Type.Entry)
        geoFenceEngine.removeGeofences(committedEntryFences)

        // clear them from storage
        geoFenceDb.clearPersisted()
    }

    /**
     * Passes this instance to onPolicyChanged whenever the policy store invokes the listener.
     */
    private val policyChangedListener = Runnable {
        onPolicyChanged(this@GeoFenceRepoImpl)
    }

    companion object

}

/**
 * Uses a lenient Gson converter, and appends "/" because Retrofit requires a base URL that ends
 * with a slash.
 */
private fun getApi(): AlertPolicyApi {
    return Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        .baseUrl(ServerUrlBuilder().buildPathString() + "/").build().create(AlertPolicyApi::class.java)
}
