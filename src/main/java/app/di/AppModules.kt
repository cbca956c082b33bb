/*
 * Wires the app's object graph for Koin: four private modules say how to build network clients,
 * databases, repositories, view models and a WorkManager worker, and allModules and AppModules
 * hand them to the code that starts Koin. Network access goes through several qualified Retrofit
 * instances that differ in base path, JSON converter and timeouts. Each API interface is bound to
 * one of them by qualifier, and data sources and repositories receive those interfaces by type
 * through get(). Singles are built on first lookup and then shared, while factories, including
 * every view model here and the api2 Retrofit, yield a new object per lookup.
 */
package app.di

import group.api.GroupApi
import groups.GroupService
import android.content.Context
import androidx.room.Room
import androidx.security.crypto.MasterKey
import androidx.work.WorkerParameters
import deps.InjectedService
import app.login2.LoginProviderRepository
import app.panic.CancelSosApi
import app.panic.CancelSosRepository
import app.panic.CancelSosService
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.core.datasource.room.NowForceDatabase
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.AdHocViewModel
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupViewModel
import com.calvelia.nfresponder.apis.features.zenbelor.repo.MelsaDexRepositoryImpl
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsViewModel
import com.calvelia.nfresponder.apis.features.asset.newlog.presentation.NewLogViewModel
import com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation.ZenbeTixViewModel
import com.calvelia.nfresponder.apis.features.asset.zenbetix.repo.ZenbeTixRepositoryImpl
import com.calvelia.nfresponder.apis.features.assetlookup.search.ui.AssetLookUpViewModel
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepoImpl
import com.calvelia.nfresponder.apis.features.channels.socket.PttChatSocketService
import com.calvelia.nfresponder.apis.features.channels.ui.chatcompose.ChatComposeViewModel
import com.calvelia.nfresponder.apis.features.config.api.ConfigApi
import com.calvelia.nfresponder.apis.features.config.api.ConfigApiDataSourceImpl
import com.calvelia.nfresponder.apis.features.config.repo.ConfigRepositoryImpl
import com.calvelia.nfresponder.apis.features.developer.DeveloperViewModel
import com.calvelia.nfresponder.apis.features.dynamic.database.FieldRecordDatabase
import com.calvelia.nfresponder.apis.features.dynamic.repo.FieldRecordRepoImpl
import com.calvelia.nfresponder.apis.features.dynamic_uu.database.FieldRecordDeprecatedDatabase
import com.calvelia.nfresponder.apis.features.dynamic_uu.repo.FieldRecordDeprecatedRepoImpl
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupViewModel
import com.calvelia.nfresponder.apis.features.geofence.repo.GeoFenceRepoImpl
import com.calvelia.nfresponder.apis.features.location.api.LocationApi
import com.calvelia.nfresponder.apis.features.location.api.LocationApiDataSourceImpl
import com.calvelia.nfresponder.apis.features.location.ui.LocationViewModel
import com.calvelia.nfresponder.apis.features.login.api.AuthApiDataSourceImpl
import com.calvelia.nfresponder.apis.features.login.presentation.forgot.ForgotPassViewModel
import com.calvelia.nfresponder.apis.features.login.presentation.newpass.ResetPassViewModel
import com.calvelia.nfresponder.apis.features.login.presentation.popup.SignInPopupViewModel
import com.calvelia.nfresponder.apis.features.login.presentation.signin.SignInViewModel
import com.calvelia.nfresponder.apis.features.login.presentation.twofactor.TwoFactorAuthViewModel
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.features.notification.api.PushNotificationApiDataSourceImpl
import com.calvelia.nfresponder.apis.features.notification.repo.PushNotificationRepositoryImpl
import com.calvelia.nfresponder.apis.features.notification.ui.NotificationViewModel
import com.calvelia.nfresponder.apis.features.permissions.repo.PermissionsRepo
import com.calvelia.nfresponder.apis.features.policies.api.PolicyApiDataSourceImpl
import com.calvelia.nfresponder.apis.features.policies.database.datasource.AppStatePolicyRoom
import com.calvelia.nfresponder.apis.features.policies.repo.LocationPolicyRepositoryImpl
import com.calvelia.nfresponder.apis.features.policies.repo.PolicyRepoImpl
import com.calvelia.nfresponder.apis.features.proximity.repo.ProximityRepo
import com.calvelia.nfresponder.apis.features.proximity.repo.bluetooth.ProximityBluetoothRepo
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.features.sos.presentation.SosViewModel
import com.calvelia.nfresponder.apis.features.sos.repo.SosRepo
import com.calvelia.nfresponder.apis.features.triggers.repo.ActivateTriggersRepo
import com.calvelia.nfresponder.apis.features.updates.database.UserUpdateDatabase
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepoImpl
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.features.userpushnotification.repo.UserPushNotificationRepo
import com.calvelia.nfresponder.apis.features.version.repo.VersionRepo
import com.calvelia.nfresponder.apis.features.videostream.webrtc.WebRtcStreamingViewModel
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStoreState
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.dashboard.MapDataFetcher
import com.calvelia.nfresponder.apis.model.location.LocationProvider
import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosConfig
import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosViewModel
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.dashboard.map.MapStaticViewModel
import com.calvelia.nfresponder.apis.ui.screens.dashboard.repo.DashboardRepo
import com.calvelia.nfresponder.apis.ui.screens.main.MainViewModel
import app.assets.AssetLookupSource
import app.config.ConfigService
import app.location.BackgroundState
import firebase.userupdates.FirebaseRepo
import app.state.GlobalUserState
import app.store.ConfigStore
import app.records.FieldRecordSource as FieldRecordDeprecatedRepository
import dynamicfields.FieldRecordSource as FieldRecordRepository
import app.receiver.IntentHandler
import groupsapi.GroupsApi
import app.melsadex.SearchResultMapper
import kotlinx.serialization.json.Json
import app.location.api.LocationRepository
import app.navigation.NavigationDispatcher
import app.navigation.NavigationManager
import app.navigation.SharedNavigationManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.workmanager.dsl.worker
import org.koin.core.module.Module
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module
import app.assets.api.AssetApi
import asset.remote.AssetRepository
import co.ApiDataSource
import co.PolicyApi
import app.policy2.FullPolicyStore
import app.policy2.PolicyRepository
import app.policy.AppStatePolicyRepository
import app.pushnotifications.PushNotificationApi
import pushnotification.PushNotificationService
import notification.push.PushNotificationStore
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.secure.storage.SecureFileStore
import app.net.ServerUrlBuilder
import loadstate.ScreenStateHolder
import app.snackbar.SnackbarStateHolder
import videosession.StreamEventReporter
import videosession.VideoSessionApi
import videosession.VideoSessionEvents
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

// Define core module for app-wide dependencies
private val coreModule: Module = module {

    // androidApplication() casts the context given to Koin at start-up to Application and throws
    // if it is not one, so this single and the others built on it need Koin started with the
    // Application.
    single<Authentication> { Authentication(androidApplication()) }

    single<SnackbarStateHolder> { SnackbarStateHolder() }

    // Builds one key with the AES256_GCM scheme, and every lookup of MasterKey from this graph
    // gets that same object.
    single<MasterKey> {
        val build = MasterKey.Builder(this.androidApplication())
        build.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)

        build.build()
    }

    single<SecureFileStore> { SecureFileStore(this.androidContext()) }

    // The lenient Gson accepts loosely formed JSON such as unquoted names. The trailing slash is
    // appended because Retrofit rejects a base URL whose path does not end in one. originalHost is
    // read once, when this single is first built, and falls back to an empty host if the path
    // string does not parse. The lambda, by contrast, runs each time BaseUrlInterceptor invokes
    // it, so it reads ServerUrlBuilder().baseUrl at that moment.
    single<Retrofit>(qualifier("defaultRetrofit")) {
        Retrofit.Builder()
            .baseUrl("${ServerUrlBuilder().buildPathString()}/")
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .client(
                buildHttpClient()
                    .addInterceptor(
                        BaseUrlInterceptor(
                            originalHost = ServerUrlBuilder().buildPathString().toHttpUrlOrNull()?.host ?: ""
                        ) { ServerUrlBuilder().baseUrl }
                    )
                    .build()
            )
            .build()
    }

    // The client and interceptor set-up match defaultRetrofit, but bodies go through
    // kotlinx.serialization with the buildJson settings. Interfaces bound here, LocationApi and
    // PushNotificationApi, therefore need serializable models rather than Gson-mapped ones.
    single<Retrofit>(qualifier("newRetrofit")) {
        Retrofit.Builder()
            .baseUrl("${ServerUrlBuilder().buildPathString()}/")
            .addConverterFactory(
                buildJson().asConverterFactory("application/json".toMediaType())
            )
            .client(
                buildHttpClient()
                    .addInterceptor(
                        BaseUrlInterceptor(
                            originalHost = ServerUrlBuilder().buildPathString().toHttpUrlOrNull()?.host ?: ""
                        ) { ServerUrlBuilder().baseUrl }
                    )
                    .build()
            )
            .build()
    }

    // This instance has a fixed base URL and no BaseUrlInterceptor, so its calls keep their host
    // whatever ServerUrlBuilder returns.
    single<Retrofit>(qualifier("mapsRetrofit")) {
        Retrofit.Builder()
            .baseUrl("https://maps.service.example/")
            .addConverterFactory(
                buildJson().asConverterFactory("application/json".toMediaType())
            )
            .client(
                buildHttpClient().build()
            )
            .build()
    }

    // The manager is registered against the interface, so the dispatcher on the next line and any
    // other consumer of NavigationManager share one SharedNavigationManager.
    single<NavigationManager> { SharedNavigationManager() }
    single<NavigationDispatcher> { NavigationDispatcher(get<NavigationManager>()) }

    // Registered as a factory, so each lookup builds a new Retrofit and client. GroupsApi and
    // MelsaDexApi are singles, so in practice each builds it once. It builds its client without
    // buildHttpClient, so the 30 second values and BaseUrlInterceptor do not apply here.
    factory<Retrofit>(qualifier("api2")) {
        // Because it bypasses buildHttpClient, OkHttp's default limits of 10 seconds apply, and
        // the converter uses a default Gson. Its path differs from the others only in the api
        // argument.
        Retrofit.Builder()
            .baseUrl("${ServerUrlBuilder().buildPathString(api = "api2")}/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                .build()
            )
            .build()
    }

    // Define a Retrofit instance with a longer timeout
    single<Retrofit>(qualifier("bigTimeoutRetrofit")) {
        // Used by ZenbeTixApi. The 120 second value is the only difference from
        // defaultRetrofit apart from its plain, non-lenient Gson.
        Retrofit.Builder()
            .baseUrl("${ServerUrlBuilder().buildPathString()}/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                buildHttpClient()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .addInterceptor(
                        BaseUrlInterceptor(
                            originalHost = ServerUrlBuilder().buildPathString().toHttpUrlOrNull()?.host ?: "",
                            newUrl = { ServerUrlBuilder().baseUrl }
                        )
                    )
                    .build()
            )
            .build()
    }

}

// Define repository module
private val repositoryModule: Module = module {
    single<PttChatSocketService> { PttChatSocketService() }
    // Each get() resolves by the declared type of the matching constructor parameter, and a type
    // with no binding makes Koin throw when this single is first requested. SharedPreferences are
    // looked up by name, so any code that opens ChannelsSharedPrefs in private mode uses the same
    // store.
    single<ChannelsRepo> { ChannelsRepoImpl(androidContext(), get(), get(), get(), androidContext().getSharedPreferences("ChannelsSharedPrefs", Context.MODE_PRIVATE), get()) }
    // Resolving the api2 factory builds a fresh Retrofit for this single. GroupApi further down
    // does the same, so the two interfaces sit on separate OkHttp clients.
    single<GroupsApi> { get<Retrofit>(qualifier("api2")).create(GroupsApi::class.java) }

    single<LocationApi> {
        get<Retrofit>(qualifier("newRetrofit")).create(LocationApi::class.java)
    }
    single<LocationRepository> { LocationApiDataSourceImpl(get()) }

    // PolicyApi uses the lenient Gson client. The data source and repository on the next lines
    // take their arguments by type through get(), so each layer depends on the binding above it
    // and not on a concrete class.
    single<PolicyApi> {
        get<Retrofit>(qualifier("defaultRetrofit")).create(PolicyApi::class.java)
    }
    single<ApiDataSource> { PolicyApiDataSourceImpl(get()) }
    single<PolicyRepository> { LocationPolicyRepositoryImpl(get(), get()) }

    // Provide Room Database Instance
    single {
        // There is one Room database per Koin container, opened on first lookup. When no migration
        // path exists between schema versions, Room rebuilds the database and loses its rows. With
        // false, it drops only the tables its schema declares.
        Room.databaseBuilder(
            androidApplication(),
            NowForceDatabase::class.java,
            "nowforce_encrypted_database"
        ).fallbackToDestructiveMigration(false).build()
    }

    // Provide DAO (Data Access Object)
    single { get<NowForceDatabase>().appStatePolicyDao() }

    // Provide Room Repository Implementation
    single<AppStatePolicyRepository> { AppStatePolicyRoom(get()) }

    single<PushNotificationApi> {
        get<Retrofit>(qualifier("newRetrofit")).create(PushNotificationApi::class.java)
    }
    single<PushNotificationService> { PushNotificationApiDataSourceImpl(get()) }
    single<PushNotificationStore> { PushNotificationRepositoryImpl(get()) }

    single<LoginProviderRepository> { AuthApiDataSourceImpl(get()) }

    // The IDENTITY policy keeps Kotlin field names as JSON keys, so a field userId maps to
    // "userId". None of the Retrofit converters in this file use this instance, because each
    // creates its own Gson.
    single<Gson> { buildGson() }

    // Koin stores whatever getInstance returns as a single, so every lookup through the graph gets
    // that same object.
    single { UserUpdateDatabase.getInstance(androidContext()) }

    single { FieldRecordDatabase.getInstance(androidContext()) }

    single { FieldRecordDeprecatedDatabase.getInstance(androidContext()) }

    // These DAOs come from the database singles above, so they share those database objects.
    single { get<UserUpdateDatabase>().userUpdateDao() }

    single { get<FieldRecordDatabase>().fieldRecordDao }

    single { get<FieldRecordDeprecatedDatabase>().fieldRecordDao }

    single<UserUpdateRepo> { UserUpdateRepoImpl(androidContext()) }

    single<FieldRecordRepository> {
        FieldRecordRepoImpl(androidContext())
    }

    single<FieldRecordDeprecatedRepository> {
        FieldRecordDeprecatedRepoImpl(androidContext())
    }

    single<FullPolicyStore> { PolicyRepoImpl(androidContext()) }

    single <ProximityBluetoothRepo> { ProximityBluetoothRepo(androidContext()) }

    // GeoFenceRepoImpl is exposed only as IntentHandler. A lookup by its own class type finds no
    // binding and throws.
    single <IntentHandler> { GeoFenceRepoImpl(androidContext()) }

    // This class and the context-built classes below have no interface binding, so consumers
    // resolve them by their class names.
    single { ProximityRepo(androidContext()) }

    single { ActivateTriggersRepo(androidContext()) }

    single { DashboardRepo(androidContext()) }

    single { PermissionsRepo(androidContext()) }

    single { VersionRepo(androidContext()) }

    single { SupervisorMapRepo(androidContext()) }

    single { UserPushNotificationRepo(androidContext()) }

    single { NotificationsWrapper(androidContext()) }

    single { GlobalUserState(androidContext()) }

    single { ConfigurationStoreState() }

    single { ConfigStore(androidContext()) }

    single { QuotaRepo(androidContext()) }

    single { SosRepo(androidContext()) }

    single { FirebaseRepo(androidContext()) }

    single { ZohoRepo(androidApplication()) }

    single { MapDataFetcher(androidContext()) }

    single { SearchResultMapper() }

    single { BackgroundState(androidContext()) }

    // CancelSosApi goes through the lenient Gson client. CancelSosRepository receives it by type,
    // and callers see it as CancelSosService.
    single<CancelSosApi> {
        get<Retrofit>(qualifier("defaultRetrofit")).create(CancelSosApi::class.java)
    }
    single<CancelSosService> { CancelSosRepository(get()) }

    single<GroupApi> {
        get<Retrofit>(qualifier("api2")).create(GroupApi::class.java)
    }
    single<GroupService> { MelsaDexRepositoryImpl(get()) }

    single<ConfigApi> {
        get<Retrofit>(qualifier("defaultRetrofit")).create(ConfigApi::class.java)
    }
    // ConfigApiDataSourceImpl and ConfigRepositoryImpl are bound to ConfigService and
    // AssetLookupSource, so lookups must use those interface types.
    single<ConfigService> { ConfigApiDataSourceImpl(get()) }
    single<AssetLookupSource> { ConfigRepositoryImpl(get()) }

    single { InjectedService.getInstance(androidApplication()) }

    single { LocationProvider(androidApplication()) }

    // AssetApi is the only interface in this file bound to bigTimeoutRetrofit. Its calls get the
    // 120 second read limit, while connect and write stay at 30 seconds.
    single<AssetApi> {
        get<Retrofit>(qualifier("bigTimeoutRetrofit")).create(AssetApi::class.java)
    }
    single<AssetRepository> { ZenbeTixRepositoryImpl(get()) }

    single<VideoSessionApi> {
        get<Retrofit>(qualifier("defaultRetrofit")).create(VideoSessionApi::class.java)
    }
    // StreamEventReporter receives VideoSessionApi by type and is exposed as VideoSessionEvents.
    single<VideoSessionEvents> { StreamEventReporter(get()) }

    single { PermissionProfileResolver() }

    single { ScreenStateHolder() }

}

// Define view model module
private val viewModelModule: Module = module {
    // These use factory rather than Koin's viewModel DSL, so Koin returns a new object on every
    // lookup and keeps no reference to it. SosViewModel also needs the Application context.
    factory { SosViewModel(androidApplication(), get()) }
    factory { NotificationViewModel(get()) }
    factory { MainViewModel(get())}
    factory { MapStaticViewModel(get(), get()) }
    // Parameters are taken by position from those the caller supplies: first a CancelSosConfig,
    // then a String. A missing or mistyped one makes the lookup throw.
    factory { (config: CancelSosConfig, value: String) ->
        CancelSosViewModel(
            get(),
            config,
            value
        )
    }
    factory { AssetLookUpViewModel(get(), get()) }
    factory { AdHocViewModel(get(), get()) }
    factory { CreateGroupViewModel(get(), get()) }
    // Each get() resolves by parameter type, so these view models share the repository singles
    // defined above.
    factory { EditGroupViewModel(get(), get(), get()) }
    factory { AdHocViewModel(get(), get()) }
    factory { ZenbeTixViewModel(get()) }
    factory { AssetDetailsViewModel(get()) }
    factory { NewLogViewModel(get(), get()) }
    // All three parameters are Strings, so only their order tells them apart. A caller that swaps
    // two of them still compiles but hands WebRtcStreamingViewModel the wrong values.
    factory { (firstParam: String, secondParam: String, thirdParam: String) ->
        WebRtcStreamingViewModel(
            firstParam,
            secondParam,
            thirdParam,
            get()
        )
    }
    factory { SignInViewModel(get(), get(), get(), get(), get()) }
    factory { SignInPopupViewModel(get()) }
    factory { ForgotPassViewModel(get(), get(), get(), get()) }
    factory { TwoFactorAuthViewModel(get(), get(), get(), get()) }
    factory { ResetPassViewModel(get(), get(), get(), get()) }
    // groupType and entityId are taken in that order from the caller's parameters, while
    // channelsRepo is the ChannelsRepo single.
    factory { (groupType: String, entityId: String) ->  ChatComposeViewModel(channelsRepo = get(), groupType = groupType, entityId = entityId)  }
    factory { DeveloperViewModel(get()) }
    factory { LocationViewModel(get()) }
}

// Define worker module
private val workerModule: Module = module {
    // Define the PushNotificationWorker
    worker { (workerParams: WorkerParameters) ->
        UserPushNotificationRepo.PushNotificationWorker(androidContext(), get(), workerParams)
    }
}

/**
 * Koin resolves get() only when a definition is built, so view models and the worker can depend on
 * repositories in another module wherever it sits in this list.
 */
val allModules = listOf(
    coreModule,
    repositoryModule,
    viewModelModule,
    workerModule // Add worker module to the list
)

/**
 * The function is private and used only by the Gson single. IDENTITY is Gson's default policy, so
 * this is the plain default made explicit.
 */
private fun buildGson(): Gson {
    return GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .create()
}

/**
 * The function returns an unbuilt builder so callers can add interceptors or change values before
 * build(). A later setter call replaces an earlier one, which is how bigTimeoutRetrofit raises
 * readTimeout while connect and write stay at 30. All three values are seconds. The logging
 * interceptor is set to NONE and records nothing. Application interceptors run in the order they
 * are added, so it runs before any interceptor a caller appends.
 */
fun buildHttpClient(
    connectTimeout: Long = 30,
    readTimeout: Long = 30,
    writeTimeout: Long = 30
): OkHttpClient.Builder {
    return OkHttpClient.Builder()
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
        .addInterceptor(
            HttpLoggingInterceptor()
                .apply { level = HttpLoggingInterceptor.Level.NONE }
        )
}

// JSON settings shared by the kotlinx.serialization based Retrofit instances
fun buildJson(): Json {
    // Each call makes a new Json instance. ignoreUnknownKeys skips fields the model lacks, so
    // {"id":1,"extra":2} decodes into a model holding only id. coerceInputValues replaces a null
    // for a non-null property, or an unknown enum name, with the property's default. With
    // explicitNulls false, null properties are left out when encoding, and a missing nullable
    // property with no default decodes as null. isLenient accepts unquoted keys and string values.
    return Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }
}

/**
 * Entry point for code outside this file: the application starts Koin with [allModules], and
 * clients that build their own Retrofit reuse the shared HTTP and JSON settings.
 */
object AppModules {
    /**
     * The function returns the top-level list itself, so every caller gets the same list object.
     */
    fun allModules(): List<Module> = app.di.allModules

    /**
     * The qualified name is needed because an unqualified call here would resolve to this member
     * and recurse forever. The defaults match the top-level function at 30 seconds each.
     */
    fun buildHttpClient(
        connectTimeoutSeconds: Long = 30,
        readTimeoutSeconds: Long = 30,
        writeTimeoutSeconds: Long = 30
    ): OkHttpClient.Builder = app.di.buildHttpClient(connectTimeoutSeconds, readTimeoutSeconds, writeTimeoutSeconds)

    /**
     * The function returns a fresh Json on each call, with the same settings that newRetrofit and
     * mapsRetrofit use in their converters.
     */
    fun buildJson(): Json = app.di.buildJson()
}
