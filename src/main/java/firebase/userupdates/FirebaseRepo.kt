/*
 * Keeps the device's FCM token in preferences and schedules its upload to the server as a user
 * update through WorkManager. updateFcmToken saves the token and uploads at once only if the
 * configuration state already has user details. Otherwise the callback registered by runCycle
 * uploads the saved token when user details are delivered. Each upload builds a UserUpdateRequest,
 * serialises it with the Koin-provided Gson into the work input, and enqueues it as unique work
 * for AppFirebaseWorker. shutdown clears both token preferences and cancels that unique work.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package firebase.userupdates

import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import app.device.id.DeviceIdProvider
import app.secure.storage.PrefsStore
import zs.AppVersionInfo
import app.work.SuspendableWorker
import com.google.gson.Gson
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.firebase.AppFirebaseWorker
import com.calvelia.nfresponder.apis.model.configuration.AppCapabilities
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStoreState
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import androidx.work.Constraints
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

class FirebaseRepo(private val context: Context): SuspendableWorker, KoinComponent{

    companion object

    fun getContext() : Context  { return context }

    private val callback = object : ConfigurationStoreState.ConfigurationStoreStateCallback {
        override fun onUserUpdates(userUpdates: UserUpdates) {
        }
        override fun onOrgConfigData(orgConfigData: OrgConfigData) {
        }
        // Reads the last saved token rather than one passed in; if no token was ever stored,
        // nothing is uploaded.
        override fun onUserDetails(userDetails: UserDetails) {
            val prefs = PrefsStore(getContext())
            val lastFcmToken: String? = prefs.getString("fcmTokenPreference", null)

            lastFcmToken?.let {
                uploadFcmToken(it)
            }
        }
    }

    override suspend fun runCycle() {
        // Only registers the callback; no upload happens here, it waits for onUserDetails.
        getConfigState().registerConfigurationStoreStateCallback(callback)
    }

    fun updateFcmToken(fcmToken: String) {
        // Both values are written before any upload, so the token is still on hand for the
        // callback if user details are not there yet.
        PrefsStore(context).put("fcmTokenPreference", fcmToken)
        PrefsStore(context).put("isNewFcmTokenPreference", true)
        // Null user details means the token stays only in preferences until onUserDetails fires.
        getConfigState().getUserDetails()?.let {
            uploadFcmToken(fcmToken)
        }
    }

    override suspend fun shutdown() {
        PrefsStore(context).remove("fcmTokenPreference")
        PrefsStore(context).remove("isNewFcmTokenPreference")
        // Uses the same unique name as uploadFcmToken, so a queued upload is dropped too.
        WorkManager.getInstance(context).cancelUniqueWork("AppFirebaseWorker")
    }

    // Resolved from Koin, through the component's own scope when it has one
    @get:JvmName("configStateValue") private val configState: ConfigurationStoreState by lazy(KoinPlatformTools.defaultLazyMode()) {
        // Runs on first access, so Koin must hold a ConfigurationStoreState definition by the time
        // runCycle or updateFcmToken first calls getConfigState.
        val component: KoinComponent = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(ConfigurationStoreState::class, null, null)
    }

    private fun getConfigState() = configState

    // Resolved from Koin, through the component's own scope when it has one
    @get:JvmName("gsonValue") private val gson: Gson by lazy(KoinPlatformTools.defaultLazyMode()) {
        val component: KoinComponent = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(Gson::class, null, null)
    }
    private fun getGson() = gson

    // Rewrites each dot-separated part as a plain decimal number (e.g. drops leading zeros)
    private fun formatVersion(versionName: String): String {
        var reporterVersion = ""

        versionName.let {
            val versionPartsArray = versionName.split(".").toTypedArray()
            for (versionPart in versionPartsArray) {
                versionPart.toInt().let {
                    reporterVersion += "$it."
                }
            }
            reporterVersion = reporterVersion.dropLast(1)
        }
        return reporterVersion
    }
    private fun uploadFcmToken(fcmToken: String) {
        // An empty token returns early, so no work is enqueued.
        if (TextUtils.isEmpty(fcmToken)) { return }

        // User id, device id, locale and app version are read at call time; the numeric policy and
        // method codes are fixed literals.
        val updateRequest = UserUpdateRequest(
            updatePolicy = 1,
            locale = Localisation.getLocaleTag(),
            user = User(
                userId = ConfigurationStore.getInstance().userId,
                deviceId = DeviceIdProvider.getDeviceId(context),
                installedVersion = AppVersionInfo.getVersionName(),
                phoneModelName = Build.MODEL,
                osVersion = Build.VERSION.RELEASE,
                capabilities = AppCapabilities.getSupportedCapabilities(),
                methodId = 8,
                fcmToken = fcmToken,
                pushPolicy = 3
            ),
            mobileBundleId = "com.calvelia.nfresponder.apis",
            os = OS(
                platform = "Android",
                build = formatVersion("6.5.0.23")
            ),
            deviceDetails = DeviceDetails(
                make = Build.BRAND,
                device = Build.DEVICE,
                model = Build.MODEL
            ),
            source = "*** AppFirebaseRepo ***"
        )

        // Serialised with Gson so the @SerializedName keys are used, then passed as one string
        // under the key userUpdateBody.
        val workData = Data.Builder().putString("userUpdateBody", getGson().toJson(updateRequest)).build()

        val workConstraints = Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        // Runs only with a network connection, starts after 5 seconds and, on retry, waits
        // linearly longer in 1-minute steps.
        val request = OneTimeWorkRequest.Builder(AppFirebaseWorker::class.java)
                .setConstraints(workConstraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .setInputData(workData)
                .setInitialDelay(5L, TimeUnit.SECONDS)
                .addTag("APPFB.AppFirebaseWorker")
                .build()

        // REPLACE under the unique name cancels any pending upload, so only the newest request is
        // kept.
        WorkManager.getInstance(context).enqueueUniqueWork("AppFirebaseWorker", ExistingWorkPolicy.REPLACE, request)
    }
}
