/*
 * Keeps indoor maps received from the server, indexed by building and then floor, and turns
 * fetching on or off from sticky AccountEvent bus events. onEvent records the private-maps flag
 * and, when the indoor-location setting changes, calls start or stop. start fetches once and adds
 * refreshCallback to retrofitManager, so each later refresh notification fetches again. A
 * successful response replaces the whole index through onMapsLoaded. retrofitManager must be
 * assigned before start, stop or fetchMaps run, and register must be called before any event
 * arrives.
 */
package app.location2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.MapJson;
import com.pelberen.sdk.models.location.IndoorMap;
import com.pelberen.sdk.models.location.LatLon;
import com.pelberen.sdk.models.location.MapImage;
import com.pelberen.sdk.models.location.MapImageJson;
import com.pelberen.sdk.models.location.MapVector;
import com.pelberen.sdk.models.location.MapVectorJson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import network.ApiResponse;
import network.CompletionCallback;
import network.ResponseCallback;
import app.helpers.EventBusRegistry;
import app.account.events.AccountEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Class to handle the maps from the server
 */

public class IndoorMapsManager {

    private static final Logger logger = LoggerFactory.getLogger("MapsService");
    /**
     * Last indoor-location setting seen; onEvent compares against it so that start or stop runs
     * only when the setting changes.
     */
    private boolean indoorEnabled;
    /**
     * Gate for fetchMaps, updated on every event that carries an account.
     */
    private boolean privateMaps;
    // indoor maps by building
    private Hashtable<String, Hashtable<String, IndoorMap>> mapsByBuilding = new Hashtable<>();

    static void onMapsLoaded(IndoorMapsManager maps, List<MapJson> mapList) {
        maps.initializeIndoorMaps(mapList);
    }

    /**
     * Not set in this class; BackgroundMapsManager assigns it, and while it is null start, stop
     * and fetchMaps throw NullPointerException.
     */
    RetrofitManager retrofitManager;

    public IndoorMapsManager() {
    }

    /**
     * onRefresh callback
     */
    private final CompletionCallback refreshCallback = this::refresh;


    /**
     * onRefresh callback
     */
    private void refresh() {
        // fetchMaps is overridable, so in the background subclass a refresh runs on the task
        // executor.
        fetchMaps();
    }

    private void initializeIndoorMaps(List<MapJson> mapList) {
        // The table is replaced before the list is read, so maps from an earlier load are dropped
        // even when the new list is null or empty.
        mapsByBuilding = new Hashtable<>();
        if (mapList != null) {
            Gson gson = new Gson();
            for (MapJson map : mapList) {
                if (map != null) {
                    try {
                        IndoorMap mapData;
                        // The type match is exact and case-sensitive; any other type, including
                        // null, is skipped by the continue below.
                        if (TextUtils.equals(map.getType(), "vector")) {
                            MapVector vector = new MapVector();
                            mapData = vector;
                            MapVectorJson mapVectorJson = gson.fromJson(map.getMapData(), MapVectorJson.class);
                            // Only the features are re-serialized to JSON and stored as the
                            // vector's map data.
                            vector.setMapData(gson.toJson(mapVectorJson.getFeatures()));
                            if (mapVectorJson.getPoi() != null) {
                                // Vector POI data is stored through toString, while image POI data
                                // below is stored as Gson JSON.
                                mapData.setPoi(mapVectorJson.getPoi().toString());
                            }
                        } else if (TextUtils.equals(map.getType(), "image")) {
                            MapImage image = new MapImage();
                            mapData = image;
                            MapImageJson mapVectorJson = gson.fromJson(map.getMapData(), MapImageJson.class);
                            image.setUrl(mapVectorJson.getUrl());
                            if (mapVectorJson.getPoi() != null) {
                                mapData.setPoi(gson.toJson(mapVectorJson.getPoi()));
                            }
                            List<LatLon> latLonList = new ArrayList<>();
                            // Each pair becomes LatLon(pair[0], pair[1]), so [a, b] yields
                            // LatLon(a, b); a null coordinate list throws, and the catch below
                            // skips this map.
                            for (double[] coordinate : mapVectorJson.getCoordinates()) {
                                LatLon latLon = new LatLon(coordinate[0], coordinate[1]);
                                latLonList.add(latLon);
                            }
                            image.setCoordinates(latLonList);
                        } else {
                            continue;
                        }
                        mapData.setTitle(map.getTitle());
                        mapData.setBuilding(map.getBuilding());
                        mapData.setFloor(map.getFloor());
                        
                        // A later map with the same building and floor overwrites the earlier one;
                        // a null building or floor makes Hashtable throw, and that map is skipped.
                        if (mapsByBuilding.containsKey(mapData.getBuilding())) {
                            mapsByBuilding.get(mapData.getBuilding()).put(mapData.getFloor(), mapData);
                        } else {
                            Hashtable<String, IndoorMap> mapsForBuilding = new Hashtable<>();
                            mapsForBuilding.put(mapData.getFloor(), mapData);
                            mapsByBuilding.put(mapData.getBuilding(), mapsForBuilding);
                        }
                        
                    } catch (Exception e) {
                        // Failure of one entry is logged and the loop goes on with the next map.
                        com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(logger, "initializeIndoorMaps exception", e);
                    }
                }
            }
        }
    }

    public void register() {
        // Needed for onEvent to receive AccountEvent.
        EventBusRegistry.registerFor(this, EventBusType.GENERAL);
    }

    protected void fetchMaps() {
        // With private maps off no request is made and the current index stays as it is.
        if (!(privateMaps)) {
            return;
        }
        
        retrofitManager.getMapLocations(new ResponseCallback<List<MapJson>>() {

            @Override
            public void onResponse(ApiResponse<List<MapJson>> response) {
                // A null response or body, like a failure, leaves the maps already loaded in
                // place.
                if (response != null && response.getBody() != null) {
                    onMapsLoaded(IndoorMapsManager.this, response.getBody());
                }
            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    public void start() {
        com.pelberen.sdk.common.logging.Logger.logDebug(logger, "start()");
        // While indoor location is off, start neither fetches nor adds the refresh listener.
        if (!indoorEnabled) {
            return;
        }
        fetchMaps();
        // Added after the first fetch, so each refresh signal from the Retrofit manager triggers
        // fetchMaps again.
        retrofitManager.addListener(refreshCallback);
    }

    public void stop() {
        com.pelberen.sdk.common.logging.Logger.logDebug(logger, "stop()");
        // Only the refresh listener is removed; maps already loaded are kept.
        retrofitManager.removeListener(refreshCallback);

    }


    /**
     * Sticky delivery hands over the most recent AccountEvent as soon as register is called.
     */
    @Subscribe(sticky = true)
    public void onEvent(AccountEvent event) {
        // An event without an account leaves both flags unchanged.
        if (event.getAccount() == null) {
            return;
        }
        privateMaps = event.getAccount().getAccountSettings().isPrivateMaps();
        // Only a change of the indoor-location setting triggers start or stop; a change of the map
        // setting alone does nothing.
        if (indoorEnabled != event.getAccount().getAccountSettings().isIndoorLocation()) {
            indoorEnabled = event.getAccount().getAccountSettings().isIndoorLocation();
            // For example, with indoor going from false to true, map true and private maps true,
            // start runs; if map is false, stop runs instead.
            if (indoorEnabled && event.getAccount().getAccountSettings().isMap() && event.getAccount().getAccountSettings().isPrivateMaps()) {
                start();
            } else {
                stop();
            }
        }
    }
}
