/*
 * Sets up process-wide services when the app process starts: a per-process WebView directory,
 * crash reporting, logging, Koin injection, localization and run-time receivers. Through
 * ProcessLifecycleOwner it tells BackgroundState when the whole app enters foreground or
 * background. On each foreground entry, once the configuration store is READY, it cancels all
 * notifications and queues push cleanup work. Injected fields resolve lazily through Koin, so they
 * are only usable after initKoin has run in onCreate. It also supplies WorkManager and CameraX
 * configuration and rebuilds a resource-id-to-string table after each localization update.
 */
package com.calvelia.nfresponder.apis

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.PowerManager
import android.util.SparseArray
import android.webkit.WebView
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.camera.util.clearCache
import app.di.AppModules
import app.l10n.LocalizationCallback
import app.localization.LocaleResolver
import app.localization.LocalizedStrings
import app.location3.PowerStateReceiver
import app.location.BackgroundState
import app.settings2.SettingsCache
import app.time2.TimeUtil
import zs.AppVersionInfo
import com.applanga.android.Applanga
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calvelia.nfresponder.apis.features.common.registerNotExportedReceiver
import com.calvelia.nfresponder.apis.features.userpushnotification.repo.UserPushNotificationRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStoreState
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.logcat.Log
import com.calvelia.nfresponder.apis.utils.logcat.LogcatTree
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import timber.log.Timber
import org.koin.androidx.workmanager.koin.workManagerFactory

class NowForceApplication :
    Application(),
    LocalizationCallback, LifecycleObserver, KoinComponent,
    CameraXConfig.Provider,
    androidx.work.Configuration.Provider {

    private val service: BackgroundState by inject()

    private val configStore: ConfigurationStoreState by inject()

    private val notifications: NotificationsWrapper by inject()

    private val pushRepo: UserPushNotificationRepo by inject()

    /**
     * Held in fields so onTerminate unregisters the same instances that onCreate registered.
     */
    private val sosReceiver = SOSFlickReceiver()

    private val powerStateReceiver = PowerStateReceiver()

    private val Context.currentLocale: Locale
        get() = resources.configuration.primaryLocale

    /**
     * The first entry of the configuration's locale list is the user's top-ranked locale.
     */
    private val Configuration.primaryLocale: Locale
        get() = locales.get(0)

    override fun onCreate() {
        super.onCreate()

        // Processes of one app cannot share a WebView data directory, so each gets a suffix from
        // its process name, such as app:sync becoming app_sync; this has to happen before any
        // WebView is created.
        val ps = getProcessName().replace(":", "_")
        WebView.setDataDirectorySuffix(ps)

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        Log.init(this)

        // Koin starts before the lifecycle observer is added, because the lifecycle callbacks read
        // injected fields.
        initKoin()
        patchGoogleMapsFault()
        AppVersionInfo.refreshPackageInfo(this)
        SettingsCache.getInstance().attachContext(this)

        Applanga.d(this)
        // updateLocale repeats this f then g pair with the resolved locale string in place of
        // null.
        Applanga.f(null)
        Applanga.g(this)
        updateLocale()
        initLifecycleObserver()

        registerNotExportedReceiver(sosReceiver, IntentFilter("nowforce.sos"))
        // Android sends power-save and doze changes only to receivers registered at run time.
        registerNotExportedReceiver(powerStateReceiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            .apply { addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) })
        // Every Timber call goes to both trees.
        Timber.plant(Timber.DebugTree())
        Timber.plant(LogcatTree())
    }

    override fun onTerminate() {
        try {
            unregisterReceiver(sosReceiver)
            unregisterReceiver(powerStateReceiver)
        } catch (ignored: RuntimeException) { /* Ignored */ }
        super.onTerminate()
    }

    private fun initKoin() {
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@NowForceApplication)
            modules(AppModules.allModules())
            // Lets WorkManager build workers through Koin.
            workManagerFactory()
        }
    }

    private fun initLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * WorkManager reads this through Configuration.Provider; the only setting is an ERROR minimum
     * log level.
     */
    override val workManagerConfiguration: androidx.work.Configuration
        get() = androidx.work.Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.ERROR)
            .build()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        service.setBackground(false)
        // When the store is already READY, the refresh runs at once; otherwise an observer waits
        // for READY. That observer is tied to the process owner, so it only receives updates while
        // the app is started.
        if (configStore.getStateLiveData().value === ConfigurationStoreState.State.READY) {
            refreshNotificationsAndPush()
        } else {
            configStore.getStateLiveData().observe(ProcessLifecycleOwner.get()) {
                onConfigStateChanged(it)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // ProcessLifecycleOwner sends ON_STOP once no activity of the app is started any more.
        service.setBackground(true)
    }

    private fun updateLocale() {
        // Locale.toString gives a form such as en_US, which LocaleResolver maps to
        // fixedLocaleString.
        Applanga.f(LocaleResolver.fromOsLocale(currentLocale.toString()).fixedLocaleString)
        Applanga.g(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs on any configuration change, not only locale changes.
        updateLocale()
    }

    private fun onConfigStateChanged(it: ConfigurationStoreState.State?) {
        if (it === ConfigurationStoreState.State.READY) {
            // Observers are removed before the refresh, so a later READY emission does not refresh
            // again; removeObservers drops every observer added for this owner.
            configStore.getStateLiveData().removeObservers(ProcessLifecycleOwner.get())
            refreshNotificationsAndPush()
        }
    }

    private fun refreshNotificationsAndPush() {
        notifications.cancelAll()
        pushRepo.enqueueClearWork()
    }

    /**
     * Deletes the cached Google Maps data files, at most once a week.
     */
    @SuppressLint("SdCardPath")
    private fun patchGoogleMapsFault() {
        // Runs on the IO dispatcher in GlobalScope, so the file work stays off the main thread and
        // is not cancelled with any component.
        GlobalScope.launch(Dispatchers.IO) {
            @Suppress("KotlinConstantConditions", "SdCardPath")
            try {
                val sharedPreferences = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
                // A missing key yields -1, so the first run deletes only if elapsedSince(-1)
                // exceeds the threshold.
                val lastFix = sharedPreferences.getLong("fixedAt", -1)
                // 7 * 24 * 60 * 60 * 1000L is 604800000 ms, one week.
                if (TimeUtil.elapsedSince(lastFix) > 7 * 24 * 60 * 60 * 1000L) {
                    //only once every 1 week
                    val zoomTableCache = File(filesDir, "ZoomTables.data")
                    val clientParametersCache = File(filesDir, "SavedClientParameters.data.cs")
                    val serverParametersCache = File(filesDir, "DATA_ServerControlledParametersManager.data.v1.$packageName")
                    // File.delete returns false for a missing file instead of throwing, so absent
                    // files are fine.
                    zoomTableCache.delete()
                    clientParametersCache.delete()
                    serverParametersCache.delete()
                    // The time is saved only after all three deletes; an exception before this
                    // line leaves the old value, so the next start tries again.
                    sharedPreferences.edit().putLong("fixedAt", TimeUtil.nowMillis()).commit()
                }
            } catch (ignored: Exception) {
                ignored.toString()
            }
        }
    }

    override fun onLocalizationUpdated(success: Boolean) {
        // Runs through JobManager.submit, off the calling thread, and ignores the success flag, so
        // the table is rebuilt either way.
        JobManager.submit {
            val strings = SparseArray<String>()
            // Reflection over the static int fields of R.string yields every string resource id;
            // each id is paired with Applanga's current text for it.
            for (field in R.string::class.java.fields) {
                try {
                    val resourceId = field.getInt(R.string::class.java)
                    strings.put(resourceId, com.applanga.android.Applanga.getString(this, resourceId))
                } catch (ignored: IllegalAccessException) {
                }

            }
            // The finished table is handed over whole, after every field has been read.
            LocalizedStrings.initialize(this, strings)
        }
    }

    override fun getCameraXConfig(): CameraXConfig {
        // clearCache runs before the configuration is returned, when CameraX asks the application
        // for its configuration.
        clearCache(this)

        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setMinimumLoggingLevel(android.util.Log.ERROR)
            .build()
    }

    companion object
}
