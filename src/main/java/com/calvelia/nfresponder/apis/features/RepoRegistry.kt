package com.calvelia.nfresponder.apis.features

import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.features.permissions.repo.PermissionsRepo
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.features.triggers.repo.ActivateTriggersRepo
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.features.version.repo.VersionRepo
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.calvelia.nfresponder.apis.ui.screens.dashboard.repo.DashboardRepo
import dynamicfields.FieldRecordSource
import app.policy2.FullPolicyStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.receiver.IntentHandler
import app.store.ConfigStore
import firebase.userupdates.FirebaseRepo
import app.work.SuspendableWorker
import java.util.ArrayList

// This singleton object initializes and shuts down all repository instances.
// It uses Koin for dependency injection and provides a central point for starting and cleaning up repositories.
object RepoRegistry : SuspendableWorker, KoinComponent {

    // Repositories are resolved lazily through Koin, so they are only created when first accessed.
    private val policyRepoLazy = inject<FullPolicyStore>()
    private val updatesRepoLazy = inject<UserUpdateRepo>()
    private val fieldRecordRepoLazy = inject<FieldRecordSource>()
    private val activateTriggersRepoLazy =
        inject<ActivateTriggersRepo>()
    private val dashboardRepoLazy = inject<DashboardRepo>()
    private val geoFenceRepoLazy = inject<IntentHandler>()
    private val permissionsRepoLazy = inject<PermissionsRepo>()
    private val versionRepoLazy = inject<VersionRepo>()
    private val supervisorMapRepoLazy = inject<SupervisorMapRepo>()
    private val firebaseRepoLazy = inject<FirebaseRepo>()
    private val quotaRepoLazy = inject<QuotaRepo>()
    private val configRepoLazy = inject<ConfigStore>()
    private val zohoRepoLazy = inject<ZohoRepo>()
    private val channelsRepoLazy = inject<ChannelsRepo>()
    /**
     * Each delegate reads the Lazy declared above, so Koin resolves each type at most once for
     * this object.
     */
    private val policyRepo: FullPolicyStore by policyRepoLazy
    private val updatesRepo: UserUpdateRepo by updatesRepoLazy
    private val fieldRecordRepo: FieldRecordSource by fieldRecordRepoLazy
    private val activateTriggersRepo: ActivateTriggersRepo by activateTriggersRepoLazy
    private val dashboardRepo: DashboardRepo by dashboardRepoLazy
    private val geoFenceRepo: IntentHandler by geoFenceRepoLazy
    private val permissionsRepo: PermissionsRepo by permissionsRepoLazy
    private val versionRepo: VersionRepo by versionRepoLazy
    private val supervisorMapRepo: SupervisorMapRepo by supervisorMapRepoLazy
    private val firebaseRepo: FirebaseRepo by firebaseRepoLazy
    private val quotaRepo: QuotaRepo by quotaRepoLazy
    private val configRepo: ConfigStore by configRepoLazy
    private val zohoRepo: ZohoRepo by zohoRepoLazy
    private val channelsRepo: ChannelsRepo by channelsRepoLazy

    // A lazy list of all repositories that will be managed by this registry.
    // This ensures that the list is created only once when it's first accessed.
    private val repoListLazy = lazy {
        // The first read of repos resolves all fourteen Koin definitions here, so every one must
        // be registered by then. Kotlin's default synchronized lazy keeps concurrent first calls
        // from building two lists.
        createRepoList()
    }

    // Expose the list of repositories.
    val repos: List<SuspendableWorker>
        get() = repoListLazy.value

    // Initialize all repositories.
    // This function iterates through all managed repositories and initializes each one in order.
    override suspend fun runCycle() {
        // Workers are initialized one after another, each init completing before the next starts.
        // If one throws, the rest are never initialized.
        repos.forEach { it.runCycle() }
    }

    // Shutdown all repositories.
    // This function iterates through all managed repositories and triggers their respective shutdown logic.
    override suspend fun shutdown() {
        // Shutdown runs in the same order as init, not reversed. An exception from one worker
        // skips shutdown of all later ones.
        repos.forEach { it.shutdown() }
    }

    // Create a list of repos.
    // This function is used internally to construct the list of repositories that will be managed.
    private fun createRepoList() = ArrayList<SuspendableWorker>().apply {
        // Position in this list is the init and shutdown order. Every added type must implement
        // SuspendableWorker, or this will not compile.
        add(policyRepo)
        add(updatesRepo)
        add(fieldRecordRepo)
        add(activateTriggersRepo)
        add(dashboardRepo)
        add(permissionsRepo)
        // Added after permissionsRepo, unlike the declaration order above.
        add(geoFenceRepo)
        add(versionRepo)
        add(supervisorMapRepo)
        add(firebaseRepo)
        add(quotaRepo)
        add(configRepo)
        add(zohoRepo)
        add(channelsRepo)
    }
}
