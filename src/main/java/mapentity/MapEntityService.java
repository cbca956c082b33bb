/*
 * Keeps points of interest, geofences and tasks in step across event-bus messages, an encrypted
 * local database and in-memory hashtables keyed by entity id. initialize must run first: it
 * registers for events, encrypts and opens the database, starts a background handler thread and
 * obtains the DAOs that the other methods use. Map data events either replace or diff the cached
 * entities, write them through the DAOs, and then queue reverse geocoding on the handler thread,
 * which fills in location text later. Tasks are fetched over Retrofit and stored, and updateTask
 * posts a status event derived from the current user's assignee entry.
 */
package mapentity;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.entities.AssigneeItem;
import com.pelberen.sdk.models.entities.GeofenceExtendedData;
import com.pelberen.sdk.models.entities.MapEntity;
import com.pelberen.sdk.models.entities.TaskEntity;
import com.pelberen.sdk.models.entities.TaskStatuses;
import com.pelberen.sdk.models.entities.poi.PoiExtendedData;
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper;
import com.pelberen.sdk.services.mapEntityService.mapDbHelper.GeofenceExtendedDao;
import com.pelberen.sdk.services.mapEntityService.mapDbHelper.MapEntityDbHelper;
import com.pelberen.sdk.services.mapEntityService.mapDbHelper.PoiExtendedDao;
import com.pelberen.sdk.services.mapEntityService.mapDbHelper.TaskEntityDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import app.core2.SettingsStore;
import app.helpers.EventBusRegistry;
import app.location2.LocationService;

import network.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tasks.MapExtendedDataEvent;
import tasks.MapExtendedDataRemovedEvent;
import tasks.TaskDeletedEvent;
import tasks.TaskIdList;
import tasks.TaskStatus;

import syncevents.TaskListUpdatedEvent;

import org.greenrobot.eventbus.Subscribe;

public class MapEntityService {

    private static final Logger LOG = LoggerFactory.getLogger("MapEntityService");

    /**
     * context and userSession, like geocoder and retrofit, are assigned by the subclass before
     * initialize is called.
     */
    Context context;
    SettingsStore userSession;

    /**
     * Guards only loadCaches, so the caches are filled from the database at most once; clear does
     * not reset it.
     */
    private boolean initialized = false;
    /**
     * Both caches mirror the database rows and are handed out live by getGeofences and
     * getPoiCache, so callers see later changes.
     */
    private final Hashtable<String, GeofenceExtendedData> geofenceCache = new Hashtable<>();
    private final Hashtable<String, PoiExtendedData> poiCache = new Hashtable<>();

    LocationService geocoder;
    RetrofitManager retrofit;

    /**
     * Bound to one background looper, so geocoding requests run one at a time, in the order they
     * were posted.
     */
    private Handler handler;

    /**
     * The DAOs stay null until initialize runs, so any database method called earlier throws a
     * NullPointerException.
     */
    private MapEntityDbHelper dbHelper = null;
    private PoiExtendedDao poiDao = null;
    private TaskEntityDao taskDao = null;
    private GeofenceExtendedDao geofenceDao = null;

    /**
     * Set through setUserId; updateTask calls userId.equals once it finds a matching assignee, so
     * it must be set by then.
     */
    private String userId;

    /**
     * ids of location text requests that are now in progress
     */
    private final HashSet<String> pendingLocationIds = new HashSet<>();

    /**
     * Runs on the handler thread. It passes the second location coordinate and then the first to
     * reverseGeocode.
     */
    private void applyLocationText(PoiExtendedData data) {
        String locationText = geocoder.reverseGeocode(data.getLocation().get(1), data.getLocation().get(0));
        // On a null or empty result nothing is stored and the id stays pending, so loadCaches will
        // not queue it again.
        if (!TextUtils.isEmpty(locationText)) {
            data.setLocationText(locationText);

            // The text goes to the poi now cached under this id, if it is still at this location.
            PoiExtendedData current = poiCache.get(data.getId());
            // The location check keeps a result computed for an old position off a poi that has
            // since moved; the move queued a request of its own.
            if (current != null && data.getLocation().equals(current.getLocation())) {
                current.setLocationText(locationText);
                poiDao.update(current);
            }

            // The id is cleared only after the database and the cache hold the text, unless the
            // poi was replaced or removed meanwhile.
            synchronized (pendingLocationIds) {
                pendingLocationIds.remove(data.getId());
            }
        }
    }

    /**
     * Each poi gets its own handler task; an empty list posts nothing.
     */
    private void requestLocationTexts(ArrayList<PoiExtendedData> poiExtendedData) {
        for (PoiExtendedData d : poiExtendedData)
            requestLocationText(d);
    }

    /**
     * Removes geofences with specified ids from database and cache
     *
     * @param geofenceIds ids
     */
    private void removeGeofences(List<String> geofenceIds) {
        // Rows are deleted in one call, and then each id is dropped from the cache; ids that are
        // not cached are ignored.
        geofenceDao.deleteByIds(geofenceIds);

        for (String id : geofenceIds)
            geofenceCache.remove(id);
    }

    /**
     * Saves or updates geofences in database and cache
     *
     * @param list           geofences to process
     * @param isInitialLoad  if true, geofences will be added; otherwise they will be updated
     */
    private void saveGeofences(List<GeofenceExtendedData> list, boolean isInitialLoad) {
        // An initial load inserts the rows and any other call updates the existing ones, so the
        // caller must pick the case that matches the database.
        if (isInitialLoad)
            geofenceDao.insertAll(list);
        else
            geofenceDao.updateAll(list);

        // Putting by id replaces any cached object with the same id.
        for (GeofenceExtendedData geofenceData : list)
            geofenceCache.put(geofenceData.getId(), geofenceData);
    }

    /**
     * Loads tasks with specified ids
     *
     * @param ids  the ids of tasks to load
     */
    private void loadTasks(TaskIdList ids) {
        // Runs on its own thread, started by onEvent(TaskIdList), and fetches each id with a
        // separate synchronous request.
        List<TaskEntity> tasks = new ArrayList<>();
        List<String> notLoadedTasks = new ArrayList<>();

        for (String id : ids.getTaskIds()) {
            ApiResponse<TaskEntity> resp = retrofit.getTask(id);
            // A task counts as loaded only with a non-null response, succeeded exactly TRUE (null
            // counts as failure) and a non-null body.
            if (resp != null && Boolean.TRUE.equals(resp.getSucceeded()) && resp.getBody() != null)
                tasks.add(resp.getBody());
            else
                notLoadedTasks.add(id);
        }

        // One bulk insert and one TaskListUpdatedEvent cover all loaded tasks; if none loaded,
        // nothing is posted.
        if (!tasks.isEmpty()) {
            taskDao.insertAll(tasks);
            // notify about tasks loaded
            EventBusRegistry.getBus(EventBusType.XMPP).post(new TaskListUpdatedEvent());
        }

        // Failed ids are only logged; they are not retried.
        if (!notLoadedTasks.isEmpty())
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"Failed to load task info for ids: " + notLoadedTasks);
    }

    /**
     * Relies on the entity's equals; onEvent passes the cached object first and the incoming one
     * second.
     */
    private boolean isChanged(MapEntity e1, MapEntity e2) {
        return !e2.equals(e1);
    }

    /**
     * The id is marked pending before posting, so loadCaches already sees it. The set holds each
     * id once, so the first successful apply for that id clears it.
     */
    private void requestLocationText(final PoiExtendedData poi) {
        synchronized (pendingLocationIds) {
            pendingLocationIds.add(poi.getId());
        }

        com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"updateLocationText: id=" + poi.getId());
        handler.post(() -> applyLocationText(poi));
    }

    /**
     * Removes poi entities with specified ids from database and cache
     *
     * @param poiIds poi ids
     */
    private void removePois(List<String> poiIds) {
        // Same order as removeGeofences: database first, then cache.
        poiDao.deleteByIds(poiIds);
        for (String id : poiIds)
            poiCache.remove(id);
    }

    /**
     * Saves or updates poi entities in database and cache
     *
     * @param list           pois to process
     * @param isInitialLoad  if true, pois will be added; otherwise they will be updated
     */
    private void savePois(List<PoiExtendedData> list, boolean isInitialLoad) {
        // On update the incoming objects replace the cached ones, which is why onEvent copies the
        // old location text onto them first.
        if (isInitialLoad)
            poiDao.insertAll(list);
        else
            poiDao.updateAll(list);

        for (PoiExtendedData e : list)
            poiCache.put(e.getId(), e);
    }

    /**
     * Initializes map entity service
     */
    protected void initialize() {
        // Registers for bus events before the database and DAOs exist.
        EventBusRegistry.registerAll(this);

        final String dbName = "MapEntity.db";

        // encrypt the map entity database
        {
            String passPhrase = EncryptedDatabaseHelper.getOrCreatePassPhrase(context);
            EncryptedDatabaseHelper.encryptDatabase(context, dbName, passPhrase);
        }

        dbHelper = MapEntityDbHelper.Companion.getDatabase(context);

        // The thread is never quit, so it lasts for the life of the process.
        HandlerThread thread = new HandlerThread("MapEntityService-Thread");
        thread.start();

        // getLooper waits until the started thread has prepared its looper.
        handler = new Handler(thread.getLooper());

        poiDao = dbHelper.getPoiExtendedDao();
        geofenceDao = dbHelper.getGeofenceExtendedDao();
        taskDao = dbHelper.getTaskEntityDao();
    }

    /**
     * Empties all three tables and both caches, but leaves pendingLocationIds and the initialized
     * flag untouched, so loadCaches will not reload afterwards.
     */
    public void clear() {
        poiDao.deleteAll();
        geofenceDao.deleteAll();
        taskDao.deleteAll();

        poiCache.clear();
        geofenceCache.clear();
    }

    /**
     * Passes both the account's user id and the userId field to the query.
     */
    public List<TaskEntity> getUserTasks() {
        return taskDao.getActiveTasksForUser(userSession.getAccountSettings().getUserId(), userId);
    }

    public Hashtable<String, GeofenceExtendedData> getGeofences() {
        return geofenceCache;
    }

    /**
     * Handles both a full load and an incremental change set. Ids that are absent from an
     * incremental event stay cached, because only MapExtendedDataRemovedEvent removes entities.
     */
    @Subscribe
    public void onEvent(MapExtendedDataEvent event) {
        ArrayList<PoiExtendedData> poiDataAdded = new ArrayList<>();
        ArrayList<GeofenceExtendedData> geofenceDataAdded = new ArrayList<>();
        ArrayList<PoiExtendedData> poiDataUpdated = new ArrayList<>();
        ArrayList<GeofenceExtendedData> geofenceDataUpdated = new ArrayList<>();
        ArrayList<PoiExtendedData> poiLocationChanged = new ArrayList<>();

        if (event.isLoaded()) {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"mapExtendedDataLoaded");

            // A full load wipes the tables and caches first, so the inserts that follow start from
            // empty and every poi is geocoded afresh.
            poiDao.deleteAll();
            geofenceDao.deleteAll();
            poiCache.clear();
            geofenceCache.clear();

            // Entities that are neither pois nor geofences are ignored.
            for (MapEntity e : event.getEntities().values()) {
                if (e instanceof PoiExtendedData) {
                    poiDataAdded.add((PoiExtendedData) e);
                } else if (e instanceof GeofenceExtendedData) {
                    geofenceDataAdded.add((GeofenceExtendedData) e);
                }
            }
        } else {
            // add new entities and collect changed ones
            for (MapEntity e : event.getEntities().values()) {
                if (e instanceof PoiExtendedData) {
                    PoiExtendedData oldData = poiCache.get(e.getId());
                    if (null == oldData) {
                        poiDataAdded.add((PoiExtendedData) e);
                    } else if (isChanged(oldData, e)) {
                        PoiExtendedData nData = (PoiExtendedData) e;
                        poiDataUpdated.add(nData);

                        // update location text only if location has changed since last update
                        if (!nData.getLocation().equals(oldData.getLocation())) {
                            poiLocationChanged.add(nData);
                        } else {
                            // Keeps the existing text so the update does not blank it; no
                            // geocoding is queued when the poi has not moved.
                            e.setLocationText(oldData.getLocationText());
                        }
                    }
                } else if (e instanceof GeofenceExtendedData) {
                    GeofenceExtendedData oldData = geofenceCache.get(e.getId());
                    if (null == oldData) {
                        geofenceDataAdded.add((GeofenceExtendedData) e);
                    } else if (isChanged(oldData, e)) {
                        geofenceDataUpdated.add((GeofenceExtendedData) e);
                        // Geofences always keep their previous text and are never geocoded here.
                        e.setLocationText(oldData.getLocationText());
                    }
                }
            }
        }

        // Inserts run before updates, and all saves complete before any geocoding is queued.
        if (!poiDataAdded.isEmpty()) {
            savePois(poiDataAdded, true);
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"poiDataAdded");
        }

        if (!geofenceDataAdded.isEmpty()) {
            saveGeofences(geofenceDataAdded, true);
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"geofenceDataAdded");
        }

        if (!poiDataUpdated.isEmpty()) {
            savePois(poiDataUpdated, false);
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"poiDataUpdated");
        }

        if (!geofenceDataUpdated.isEmpty()) {
            saveGeofences(geofenceDataUpdated, false);
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"geofenceDataUpdated");
        }

        // Geocoding is requested only after the added and updated rows are saved, so
        // applyLocationText updates stored rows.
        requestLocationTexts(poiDataAdded);
        requestLocationTexts(poiLocationChanged);
    }

    public Hashtable<String, PoiExtendedData> getPoiCache() {
        return poiCache;
    }

    /**
     * Tasks have no cache, so this reads the database on every call.
     */
    public TaskEntity getTask(String id) {
        return taskDao.getById(id);
    }

    /**
     * Runs once; later calls return at once, even after clear.
     */
    public void loadCaches() {
        if (initialized)
            return;

        this.initialized = true;

        List<PoiExtendedData> pois = poiDao.getAll();

        for (PoiExtendedData poi : pois) {
            poiCache.put(poi.getId(), poi);

            // update location text if it is empty and there is no request for location text for this entity at the moment
            boolean pending;
            synchronized (pendingLocationIds) {
                pending = pendingLocationIds.contains(poi.getId());
            }
            // Only pois with no text and no request in flight are queued, so a poi already waiting
            // for geocoding is not queued twice.
            if (TextUtils.isEmpty(poi.getLocationText()) && !pending)
                requestLocationText(poi);
        }

        // Geofences are cached without any geocoding.
        List<GeofenceExtendedData> geofences = geofenceDao.getAll();
        for (GeofenceExtendedData f : geofences)
            geofenceCache.put(f.getId(), f);
    }

    /**
     * Fetches tasks from server and saves them to database
     *
     * @param userId  The id passed to the server request
     */
    public void fetchTasks(String userId) {
        // Unlike loadTasks, this ignores the succeeded flag, needs only a body, and posts no
        // event.
        ApiResponse<List<TaskEntity>> resp = retrofit.getTasksForUser(userId);
        if (null != resp && null != resp.getBody())
            taskDao.insertAll(resp.getBody());
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The task is stored before the status is worked out, so the stored row does not depend on the
     * assignee loop below.
     */
    public void updateTask(TaskEntity taskEntity) {
        taskDao.update(taskEntity);

        // Starts from the task's own status; the assignee loop can only narrow it.
        boolean isInProgress = TaskStatuses.in_progress.name().equals(taskEntity.getStatus());
        String statusId = null;

        if (null != taskEntity.getAssignees()) {
            for (AssigneeItem assignee : taskEntity.getAssignees()) {
                // Only assignees whose id equals the account user id count, and their last status
                // entry supplies statusId.
                if (assignee.getId() != null && assignee.getId().equals(userSession.getAccountSettings().getUserId())) {
                    if (assignee.getStatuses() != null && !assignee.getStatuses().isEmpty()) {
                        statusId = assignee.getStatuses().get(assignee.getStatuses().size() - 1).getStatusId();
                    } else {
                        statusId = null;
                    }
                    // The result is true only when the task is in_progress and the last statusId
                    // differs from userId. For example, with an in_progress task, statusId "s1"
                    // and userId "u", it is true; with statusId "u", it is false. If several
                    // assignees match, each starts from the previous result, so a false stays
                    // false.
                    if (!isInProgress || userId.equals(statusId)) {
                        isInProgress = false;
                    } else {
                        isInProgress = true;
                    }
                }

            }
        }

        // statusId is null when no assignee matches or the matching one has no statuses.
        EventBusRegistry.getDefaultBus().post(new TaskStatus(taskEntity.getId(), statusId, isInProgress));
    }

    @Subscribe
    public void onEvent(MapExtendedDataRemovedEvent e) {
        // Empty id lists skip the DAO calls.
        if (!e.getPoiIds().isEmpty())
            removePois(e.getPoiIds());

        if (!e.getGeofenceIds().isEmpty())
            removeGeofences(e.getGeofenceIds());

        com.pelberen.sdk.common.logging.Logger.logDebug(LOG,"mapExtendedDataRemoved");
    }

    @Subscribe
    public void onEvent(TaskIdList ids) {
        // Uses a new thread because loadTasks makes one blocking network request per id; each
        // event starts a separate thread.
        new Thread(() -> loadTasks(ids)).start();
    }

    @Subscribe
    public void onEvent(TaskDeletedEvent e) {
        // Deletes only the database row, since tasks have no cache.
        taskDao.deleteById(e.getTaskId());
    }
}
