/*
 * Holds one process-wide store of dashboard data (tasks, points of interest, mobile users,
 * incidents and an incidents-in-area count) that setters fill in place. persist() writes all four
 * lists as one JSON snapshot under a single key in a SecureFileStore, and load() restores them if
 * the stored Date is recent enough. The saveAndNotify methods persist first and then pass the live
 * lists to every DataReadyListener registered with the notifier. Most reads and writes are
 * @Synchronized on the instance. Each instance registers a shutdown listener at construction, and
 * on shutdown it is cleared and dropped, so the next getInstance() builds a fresh store.
 */
package com.calvelia.nfresponder.apis.model.dashboard

import android.content.Context
import android.os.Bundle
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleRegistrar
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.dashboard.data_structs.TaskDescriptor
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import java.util.ConcurrentModificationException
import app.json2.JsonArrayParser
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import app.model.json.Incident
import app.model.json.PointOfInterest
import app.model.json.User2
import org.json.JSONArray
import app.secure.storage.SecureFileStore
import app.time2.TimeUtil

class DashboardDataStore private constructor() {

    /**
     * Listeners receive this same list object, not a copy, so later setTasks or clear calls change
     * what they already hold.
     */
    private val tasks = ArrayList<TaskDescriptor>()

    private val pois: ArrayList<PointOfInterest> = ArrayList<PointOfInterest>()
    private var mobileUsers = ArrayList<User2>()
    private var incidents = ArrayList<Incident>()
    /**
     * Only read through getClampedIncidentsInArea, which bounds it by the current incident count.
     */
    private var incidentsInArea: Int = 0

    private val shutdownListener: LifeCycleRegistrar.Listener = ShutdownListener()

    /**
     * Notified when the dashboard tasks or the map data (incidents, mobile users, pois) are ready.
     */
    interface DataReadyListener {

        fun onTasksReady(tasks: ArrayList<TaskDescriptor>)
        fun onIncidentsAndPoisReady(dashboardIncidents: ArrayList<Incident>, dashboardMobileUsers: ArrayList<User2>, pois: ArrayList<PointOfInterest>)
    }

    private val notifier = DataReadyNotifier()
    /** Backed by [SecureFileStore]; lazily opened on first load or save. */
    private var cacheStore: SecureFileStore? = null

    /**
     * Each instance made by getInstance() is hooked to shutdown here, and resetInstance
     * unregisters it again.
     */
    init {
        LifeCycleShell.getRegistrar().addListener(shutdownListener)
    }


    /** Replaces the contents of [jsonableItems] with the items parsed from [jsonArrayParser]. */
    private fun <T : JsonSerializable> replaceItems(jsonArrayParser: JsonArrayParser, jsonableItems: MutableCollection<T>, actualType: Class<T>): Collection<T> {
        // Parsing happens before clearing, so if parseAll throws, the target list keeps its old
        // items.
        val parseAll = jsonArrayParser.parseAll(actualType)
        jsonableItems.clear()
        jsonableItems.addAll(parseAll)
        return parseAll
    }

    // ============================ storing the dashboard data to storage ============================
    @Synchronized
    private fun persist(context: Context) {

        try {
            // The store opens lazily with the caller's context and is reused until clear() drops
            // it.
            if (cacheStore == null) cacheStore = SecureFileStore(context)

            // Date is the write time in epoch milliseconds that load() checks, and these keys must
            // match the ones load() reads.
            val json = JsonBuilder(
                "Date" to System.currentTimeMillis(),
                "Tasks" to tasks.toJsonArray(),
                "Pois" to pois.toJsonArray(),
                "users" to mobileUsers.toJsonArray(),
                "incidents" to incidents.toJsonArray()
            )
            // The whole snapshot goes under one key and overwrites the previous one.
            cacheStore!!.writeJson("DashboardTasksStore", json.getJson())
        } catch (_: ConcurrentModificationException) {
        }
    }

    /**
     * A null receiver gives an empty array instead of failing.
     */
    private fun <T : JsonSerializable> ArrayList<T>?.toJsonArray(): JSONArray {
        val out = JSONArray()
        this?.forEach { out.put(it.toJson()) }
        return out
    }

    @Synchronized
    fun clear(): DashboardDataStore {
        // The stored snapshot is deleted only if the store was opened, and nulling it makes the
        // next persist or load reopen it; incidentsInArea is kept, but it clamps to 0 once
        // incidents is empty.
        cacheStore?.delete("DashboardTasksStore")
        cacheStore = null

        tasks.clear()
        pois.clear()
        mobileUsers.clear()
        incidents.clear()

        return this
    }

    /**
     * Not synchronized itself, but persist is, so listeners are called with the live lists after
     * the write returns.
     */
    fun saveAndNotifyMap(context: Context):DashboardDataStore {
        persist(context)
        notifier.notifyPoisAndUsers(incidents, mobileUsers, pois)
        return this
    }

    fun saveAndNotifyTasks(context: Context):DashboardDataStore {
        persist(context)
        notifier.notifyTasks(tasks)
        return this
    }

    fun getClampedIncidentsInArea(): Int {
        val incidentsSize = incidents.size
        // With -1 and 5 incidents this gives 0, with 12 it gives 5, and with 3 it gives 3.
        return incidentsInArea.coerceIn(IntRange(0, incidentsSize))
    }

    @Synchronized
    fun getTasks(): ArrayList<TaskDescriptor> {
        return tasks
    }

    @Synchronized
    fun countOtherMobileUsers(): Int {
        val currentId = ConfigurationStore.getInstance().userId
        var n = 0
        // With user ids [7, 9, 7] and a configured id of 7, the result is 1; addExact throws
        // ArithmeticException instead of wrapping on int overflow.
        for (u in mobileUsers) {
            if (u.userId != currentId) {
                n = Math.addExact(n, 1)
            }
        }
        // Count of users other than the current one; never negative.
        return Math.max(0, n)
    }

    @Synchronized
    fun load(context: Context): DashboardDataStore? {
        cacheStore ?: SecureFileStore(context).also { cacheStore = it }
        // A missing or empty snapshot returns null, while a snapshot that is too old still returns
        // this with the lists untouched.
        val j = cacheStore!!.readJson("DashboardTasksStore")?.takeIf { it.length() > 0 } ?: return null
        val p = JsonParser2(j)
        // A snapshot without Date reads as -1L.
        val ts = p.getLong("Date", -1L)
        // cached data is used only if younger than 48 hours
        if (TimeUtil.elapsedSince(ts) < 172800000L) {
            replaceItems(p.getArrayParser("Tasks"), tasks, TaskDescriptor::class.java)
            replaceItems(p.getArrayParser("Pois"), pois, PointOfInterest::class.java)
            replaceItems(p.getArrayParser("users"), mobileUsers, User2::class.java)
            replaceItems(p.getArrayParser("incidents"), incidents, Incident::class.java)
            // These re-persist the loaded lists, which rewrites Date with the current time, and
            // then notify map and task listeners.
            saveAndNotifyMap(context);
            saveAndNotifyTasks(context);
        }
        return this
    }

    @Synchronized
    fun setDashboardIncidents(dashboardIncidents: List<Incident>):DashboardDataStore {
        // Contents are replaced in place so the list object given to listeners stays the same.
        incidents.clear()
        incidents.addAll(dashboardIncidents)
        return this
    }

    @Synchronized
    fun setDashboardMobileUsers(dashboardMobileUsers: List<User2>):DashboardDataStore {
        mobileUsers.clear()
        mobileUsers.addAll(dashboardMobileUsers)
        return this
    }

    fun setIncidentsInArea(incidentsInYourArea: Int): DashboardDataStore {
        this.incidentsInArea = incidentsInYourArea
        return this
    }

    fun addDataReadyListener(onTasksListener: DataReadyListener) {
        // All listeners share the single "DataReady" key, which both notify methods iterate.
        notifier.register("DataReady", onTasksListener)
    }

    @Synchronized
    fun setPois(pois: List<PointOfInterest>): DashboardDataStore {
        this.pois.clear()
        this.pois.addAll(pois)
        return this
    }


    @Synchronized
    fun setTasks(newItems: List<TaskDescriptor?>): DashboardDataStore {
        tasks.clear()
        // Nulls are dropped, so the stored task list never contains null.
        tasks.addAll(newItems.filterNotNull())
        return this
    }

    fun removeDataReadyListener(onTasksListener: DataReadyListener) {
        notifier.unregister("DataReady", onTasksListener)
    }

    private inner class DataReadyNotifier : WeakRegister<DataReadyListener>() {

        fun notifyTasks(tasks: ArrayList<TaskDescriptor>) {
            for (listener in getCallees("DataReady")) {
                listener.onTasksReady(tasks)
            }
        }

        fun notifyPoisAndUsers(dashboardIncidents: ArrayList<Incident>, dashboardMobileUsers: ArrayList<User2>, pois: ArrayList<PointOfInterest>) {
            for (listener in getCallees("DataReady")) {
                listener.onIncidentsAndPoisReady(dashboardIncidents, dashboardMobileUsers, pois)
            }
        }
    }

    private class ShutdownListener : LifeCycleRegistrar.Listener {

        override fun onEvent(event: LifeCycleRegistrar.ShutdownEvents, bundle: Bundle, markDone: LifeCycleRegistrar.CompletionLatch) {
            // The store is cleared and unregistered before release() signals that this listener is
            // done.
            resetInstance()
            markDone.release()
        }
    }

    companion object {

        private var instance: DashboardDataStore? = null

        @Synchronized
        fun getInstance(): DashboardDataStore {
            // A local copy lets the null check smart-cast, since the companion property is
            // mutable.
            var instance = instance
            if (instance == null) {
                instance = DashboardDataStore()
                this.instance = instance
            }
            return instance
        }

        @Synchronized
        fun resetInstance() {
            instance?.let {
                // Clearing also deletes the persisted snapshot, so shutdown discards the cached
                // dashboard.
                it.clear()
                LifeCycleShell.getRegistrar().removeListener(it.shutdownListener)
            }
            instance = null
        }
    }

}
