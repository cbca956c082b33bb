/*
 * Holds one user's presence snapshot: availability, device status (battery, signal, Bluetooth,
 * cellular, GPS, Wi-Fi, network type and name), location, tags, tasks and identity fields. Fields
 * left unset keep defaults: -1 for the battery and signal levels, Unknown for each status enum,
 * Show.unavailable for availability, and null for the rest. getLocation passes the stored location
 * through LocationUtils.isValid on every read, and isEmergency scans the raw tag list for either
 * emergency tag id.
 */
package com.pelberen.sdk.models.presence;

import com.pelberen.sdk.models.BluetoothStatus;
import com.pelberen.sdk.models.GpsStatus;
import com.pelberen.sdk.models.NetworkType;
import com.pelberen.sdk.models.WifiStatus;
import com.pelberen.sdk.models.location.ExtendLocation;
import com.pelberen.sdk.models.userProfile.CellularStatus;
import com.pelberen.sdk.services.xmpp.Show;

import java.util.List;

import app.helpers.LocationUtils;

public class PelbeRenPresence {
    String applicationData = null;
    /**
     * -1 stays until setBatteryLevel is called; signalLevel uses the same default.
     */
    int batteryLevel = -1;
    BluetoothStatus bluetoothStatus = BluetoothStatus.Unknown;
    CellularStatus cellularStatus = CellularStatus.Unknown;
    ExtendLocation location = null;
    NetworkType networkType = NetworkType.Unknown;
    int signalLevel = -1;
    Show availability = Show.unavailable;
    /**
     * tags and tasks start as null, not empty; isEmergency handles a null tag list, but callers of
     * getTags and getTasks must too.
     */
    List<TagItem> tags;
    List<TaskItem> tasks;
    String displayName;
    String networkName;
    String orgId;
    String userId;
    String userTypeId;
    long timestamp;
    GpsStatus gpsStatus = GpsStatus.Unknown;
    WifiStatus wifiStatus = WifiStatus.Unknown;

    public String getApplicationData() {
        return applicationData;
    }

    public Show getAvailability() {
        return availability;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public BluetoothStatus getBluetoothStatus() {
        return bluetoothStatus;
    }

    public CellularStatus getCellularStatus() {
        return cellularStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    // returns null when the location is not valid
    public ExtendLocation getLocation() {
        // setLocation stores any value, so validity is decided here at read time rather than when
        // the location is set.
        if (!LocationUtils.isValid(location)) {
            return null;
        }
        return location;
    }

    public String getNetworkName() {
        return networkName;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public String getOrgId() {
        return orgId;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public List<TagItem> getTags() {
        return tags;
    }

    public List<TaskItem> getTasks() {
        return tasks;
    }

    public long getTimestamp() {
        return timestamp;
    }

	public String getUserId() {
		return userId;
	}

	public String getUserTypeId() {
		return userTypeId;
	}

	public WifiStatus getWifiStatus() {
		return wifiStatus;
	}

	/**
	 * Compares each tag id case-insensitively with the ids of PresenceStatus.emergency and
	 * emergencyManDown and returns on the first match, the same test Presence.isEmergency makes on
	 * its status set. A null list gives false, and each tag must have a non-null id.
	 */
	public boolean isEmergency() {
		if (tags != null) {
			for (TagItem tag : tags) {
				if (tag.getId().equalsIgnoreCase(PresenceStatus.emergency.getId()) || tag.getId().equalsIgnoreCase(PresenceStatus.emergencyManDown.getId())) {
					return true;
				}
			}
		}
		return false;
	}

    public void setApplicationData(String applicationData) {
        this.applicationData = applicationData;
    }

    public void setAvailability(Show availability) {
        this.availability = availability;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBluetoothStatus(BluetoothStatus bluetoothStatus) {
        this.bluetoothStatus = bluetoothStatus;
    }

    public void setCellularStatus(CellularStatus cellularStatus) {
        this.cellularStatus = cellularStatus;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGpsStatus(GpsStatus gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public void setLocation(ExtendLocation location) {
        this.location = location;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

	public void setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
	}

	/**
	 * Keeps the caller's list reference as given, so later changes to that list show up in
	 * getTags.
	 */
	public void setTags(List<TagItem> tags) {
		this.tags = tags;
	}

	public void setTasks(List<TaskItem> tasks) {
		this.tasks = tasks;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserTypeId(String userTypeId) {
		this.userTypeId = userTypeId;
	}

	public void setWifiStatus(WifiStatus wifiStatus) {
		this.wifiStatus = wifiStatus;
	}
}
