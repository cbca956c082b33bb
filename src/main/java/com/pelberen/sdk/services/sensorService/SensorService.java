/*
 * Keeps an in-memory map of sensors keyed by id, mirrored in an encrypted Room database, and
 * relays live value and status changes from an XMPP pubsub node. A subclass must call initServices
 * first; start then loads the stored sensors and creates the main-thread handler, and subscribe
 * attaches the item listener. Incoming items update cached Sensor objects in place and queue them.
 * After 500 ms with no further items, the queue is posted as one SensorDataEvent on the XMPP event
 * bus. Sensor add and remove events keep the map and the database in step, and reset clears both.
 */
package com.pelberen.sdk.services.sensorService;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.helpers.EventBusRegistry;

import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.Sensor;
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper;
import com.pelberen.sdk.services.xmpp.XmppService;

import java.util.ArrayList;
import java.util.Hashtable;

import sensor.SensorProvider;
import sensor.SensorExtension;
import sensor.SensorStore;

import app.sensors.events.SensorsRemovedEvent;
import app.sensors.events.SensorsUpdatedEvent;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmppevents.SensorDataEvent;

import org.greenrobot.eventbus.Subscribe;

public class SensorService {
    private static final Logger logger = LoggerFactory.getLogger("SensorService");

    Context context;
    XmppService xmppService;
    private SensorDbHelper dbHelper = null;
    private SensorStore sensorDao = null;
    public Boolean subscribed = false;
    private boolean initialized = false;
    /**
     * Incoming pubsub item ids are lower-cased before lookup, so a stored sensor receives live
     * updates only if its id is already lower case.
     */
    private final Hashtable sensors = new Hashtable<String, Sensor>();
    /**
     * Filled on the listener's thread and drained on the main looper, so every access goes through
     * synchronized on this list.
     */
    private final ArrayList<Sensor> pendingUpdates = new ArrayList<>();
    private Handler handler;

    /**
     * A single Runnable instance lets removeCallbacks cancel a flush that is already scheduled.
     */
    private final Runnable flushRunnable = this::publishPendingUpdates;

    private final ItemEventListener itemListener = new ItemEventListener() {
        @Override
        public void handlePublishedItems(ItemPublishEvent event) {
            // Items whose payload is not a SensorExtension, or whose id is not in the map, are
            // skipped.
            for (Object item : event.getItems()) {
                PayloadItem payload = (PayloadItem) item;
                if (payload.getPayload() instanceof SensorExtension) {
                    SensorExtension sensorExt = (SensorExtension) payload.getPayload();
                    Sensor sensor = (Sensor) sensors.get(payload.getId().toLowerCase());
                    com.pelberen.sdk.common.logging.Logger.logDebug(logger, "Sensor data updated");
                    if (sensor != null) {
                        // Restart the delay so updates are published 500 ms after the last change
                        handler.removeCallbacks(flushRunnable);
                        sensor.setValue(sensorExt.getSensor().getValue());
                        sensor.setStatus(sensorExt.getSensor().getStatus());
                        // A sensor updated twice within the window is queued twice, so one batch
                        // can hold duplicates of the same object.
                        if (sensor.getValue() != null || sensor.getStatus() != null) {
                            synchronized (pendingUpdates) {
                                pendingUpdates.add(sensor);
                            }
                        }
                        // Example: items at 0, 200 and 400 ms each push the flush back, so one
                        // batch of three entries is posted at about 900 ms.
                        handler.postDelayed(flushRunnable, 500);
                    }
                }
            }
        }
    };

    private void publishPendingUpdates() {
        ArrayList<Sensor> batch;
        synchronized (pendingUpdates) {
            // Takes a copy and clears the list under the lock, then posts outside it so event-bus
            // delivery does not block the listener.
            batch = new ArrayList<>(pendingUpdates);
            pendingUpdates.clear();
        }
        EventBusRegistry.getBus(EventBusType.XMPP).post(new SensorDataEvent(batch));
    }

    protected void initServices() {
        EventBusRegistry.registerAll(this);
        ProviderManager.addExtensionProvider("sensor_data", "http://jabber.org/protocol/sensordata", new SensorProvider());

        // The database file is encrypted with the stored or newly created passphrase before the
        // Room database is obtained.
        EncryptedDatabaseHelper.encryptDatabase(context, "Sensor.db", EncryptedDatabaseHelper.getOrCreatePassPhrase(context));
        dbHelper = SensorDbHelper.Companion.getDatabase(context);
    }

    public Hashtable<String, Sensor> getSensors() {
        return sensors;
    }

    public void start() {
        // A second call does nothing. The handler is tied to the main looper, so flushes and their
        // event posts run on the main thread.
        if (initialized) return;
        initialized = true;
        handler = new Handler(Looper.getMainLooper());

        sensorDao = dbHelper.getSensorDao();
        for (Sensor s : sensorDao.getSensors()) sensors.put(s.getId(), s);
    }

    public void subscribe() {
        // For example, user id "u1" gives node "u1:sensors"; unsubscribe builds the same id so the
        // same listener is removed.
        String nodeId = xmppService.getUserId() + ":sensors";
        xmppService.registerNodeAsync(nodeId, itemListener);
    }

    public void reset() {
        subscribed = false;
        // Needs start to have run, since handler and sensorDao are set there. The scheduled flush
        // is cancelled before the queue is cleared so no stale batch is posted after the reset.
        handler.removeCallbacks(flushRunnable);
        synchronized (pendingUpdates) {
            pendingUpdates.clear();
        }
        sensors.clear();
        unsubscribe();
        sensorDao.clear();
    }

    public void unsubscribe() {
        String nodeId = xmppService.getUserId() + ":sensors";
        xmppService.unregisterNodeAsync(nodeId, itemListener);
    }

    @Subscribe
    public void onEvent(SensorsUpdatedEvent evt) {
        // Updates the in-memory map before persisting, so lookups see the new sensors even while
        // the database write is running.
        for (Sensor sensor : evt.getSensors()) sensors.put(sensor.getId(), sensor);
        sensorDao.insertAll(evt.getSensors());
    }

    @Subscribe
    public void onEvent(SensorsRemovedEvent evt) {
        // Ids not in the map are ignored by Hashtable.remove; the same id list is passed to the
        // database delete.
        for (String id : evt.getIds()) sensors.remove(id);
        sensorDao.deleteByIds(evt.getIds());
    }
}
