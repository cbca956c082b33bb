/*
 * Serializes a presence snapshot as a smack extension element in which every field is a pair of an
 * old and a new value, so one element describes the change from the previous presence to the
 * current one. The nested Builder seeds each pair with a default on both sides; its plain setters
 * fill the new side, and the setPrevious… setters fill the old side. toXML writes each pair as its
 * own child. Scalar fields become empty elements with old and new attributes, the location becomes
 * nested GeoLocation elements, and tags and tasks become old and new item lists. The element name
 * and namespace tie the class to the PEP node and the parser that PelbeRenPresenceManager
 * registers.
 */
package com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence;

import com.pelberen.sdk.models.BluetoothStatus;
import com.pelberen.sdk.models.GpsStatus;
import com.pelberen.sdk.models.NetworkType;
import com.pelberen.sdk.models.WifiStatus;
import com.pelberen.sdk.models.presence.TagItem;
import com.pelberen.sdk.models.presence.TaskItem;
import com.pelberen.sdk.models.userProfile.CellularStatus;
import com.pelberen.sdk.services.xmpp.Show;

import java.io.Serializable;
import java.util.List;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.geoloc.packet.GeoLocation;

import app.util.NullableValue;

public class XmppPelbeRenPresence implements ExtensionElement, Serializable {

    /**
     * Java serialization compares this value, so a stream written with a different value is
     * rejected when read.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Writes the element named by str containing an old child and a new child, each filled with
     * the XML of its TagItems. A null list leaves its side empty, so a null list and an empty list
     * produce the same XML.
     */
    private static XmlStringBuilder tagChangesXml(String str, NullableValue<List<TagItem>> tags) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement(str);

        xml.openElement("old");
        if (tags.getOldValue() != null) {
            for (TagItem tagItem : tags.getOldValue()) {
                xml.append(tagItem.toXML());
            }
        }

        xml.closeElement("old");
        xml.openElement("new");
        if (tags.getNewValue() != null) {
            for (TagItem tagItem : tags.getNewValue()) {
                xml.append(tagItem.toXML());
            }
        }
        xml.closeElement("new");
        xml.closeElement(str);
        return xml;
    }
    /**
     * Nests whole elements instead of writing attributes, because a GeoLocation is itself an XML
     * element. A null side produces an empty old or new child.
     */
    private static XmlStringBuilder elementChangeXml(String name, Element oldValue, Element newValue) {
        return new XmlStringBuilder()
                .openElement(name)
                .openElement("old").append(oldValue != null ? oldValue.toXML() : "").closeElement("old")
                .openElement("new").append(newValue != null ? newValue.toXML() : "").closeElement("new")
                .closeElement(name);
    }
    /**
     * Uses the same old/new layout as tagChangesXml, but for TaskItem lists.
     */
    private static XmlStringBuilder taskChangesXml(String name, NullableValue<List<TaskItem>> tasks) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement(name);

        xml.openElement("old");
        if (tasks.getOldValue() != null) {
            for (TaskItem taskItem : tasks.getOldValue()) {
                xml.append(taskItem.toXML());
            }
        }

        xml.closeElement("old");
        xml.openElement("new");
        if (tasks.getNewValue() != null) {
            for (TaskItem taskItem : tasks.getNewValue()) {
                xml.append(taskItem.toXML());
            }
        }
        xml.closeElement("new");
        xml.closeElement(name);
        return xml;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Takes a raw NullableValue so that any field type fits. Each side is written through
     * toString(), and a null side becomes an empty attribute. For example, a timestamp with old -1
     * and new 42 gives an empty timestamp element with old="-1" and new="42".
     */
    private static XmlStringBuilder attributeChangeXml(String name, NullableValue value) {
        return new XmlStringBuilder()
                .halfOpenElement(name)
                .attribute("old",value.getOldValue() != null ? value.getOldValue().toString() : "")
                .attribute("new",value.getNewValue() != null ? value.getNewValue().toString() : "")
                .closeEmptyElement();
    }
    /**
     * Each field pairs the previous value (old) with the current one (new), and toXML writes one
     * child per field.
     */
    private final NullableValue<Show> availability;
    private final NullableValue<String> displayName;
    private final NullableValue<GeoLocation> location;
    private final NullableValue<String> orgId;
    private final NullableValue<List<TagItem>> tags;
    private final NullableValue<List<TaskItem>> tasks;
    private final NullableValue<Long> timestamp;
    private final NullableValue<String> userId;
    private final NullableValue<String> userTypeId;
    private final NullableValue<NetworkType> networkType;
    private final NullableValue<String> networkName;
    private final NullableValue<Integer> signalLevel;

    private final NullableValue<Integer> batteryLevel;

    private final NullableValue<CellularStatus> cellularStatus;

    private final NullableValue<WifiStatus> wifiStatus;

    private final NullableValue<BluetoothStatus> bluetoothStatus;

    private final NullableValue<GpsStatus> gpsStatus;

    private final NullableValue<String> applicationData;
    /**
     * The silent flag is not part of the XML that toXML writes. PelbeRenPresenceManager skips
     * delivering payloads that have it set.
     */
    private final boolean silent;

    public XmppPelbeRenPresence(NullableValue<Long> timestamp,
                                  NullableValue<String> userId,
                                  NullableValue<String> orgId,
                                  NullableValue<String> displayName,
                                  NullableValue<Show> availability,
                                  NullableValue<NetworkType> networkType,
                                  NullableValue<String> networkName,
                                  NullableValue<Integer> signalLevel,
                                  NullableValue<Integer> batteryLevel,
                                  NullableValue<CellularStatus> cellularStatus,
                                  NullableValue<WifiStatus> wifiStatus,
                                  NullableValue<BluetoothStatus> bluetoothStatus,
                                  NullableValue<GpsStatus> gpsStatus,
                                  NullableValue<GeoLocation> location,
                                  NullableValue<String> applicationData,
                                  NullableValue<List<TagItem>> tags,
                                  NullableValue<List<TaskItem>> tasks,
                                  NullableValue<String> userTypeId,
                                  boolean silent) {
        // Stores the pairs as given. Builder.build is the caller here, and it passes its own
        // NullableValue objects.
        this.timestamp = timestamp;
        this.userId = userId;
        this.orgId = orgId;
        this.displayName = displayName;
        this.availability = availability;
        this.networkType = networkType;
        this.networkName = networkName;
        this.signalLevel = signalLevel;
        this.batteryLevel = batteryLevel;
        this.gpsStatus = gpsStatus;
        this.wifiStatus = wifiStatus;
        this.cellularStatus = cellularStatus;
        this.bluetoothStatus= bluetoothStatus;
        this.location = location;
        this.applicationData = applicationData;
        this.tags = tags;
        this.tasks = tasks;
        this.userTypeId = userTypeId;
        this.silent = silent;
    }

    public NullableValue<Show> getAvailability() {
        return availability;
    }

    public NullableValue<String> getDisplayName() {
        return displayName;
    }

    /**
     * Element name and namespace must match the extension provider registered in
     * PelbeRenPresenceManager, or published payloads are not parsed back into this class.
     */
    @Override
    public String getElementName() {
        return "widebridgepresence";
    }

    public NullableValue<GeoLocation> getLocation() {
        return location;
    }

    /**
     * True for a payload that was never filled, one without a user id (the default answer to
     * presence requests before anything was published).
     */
    public boolean isEmpty() {
        return userId == null || userId.getNewValue() == null || userId.getNewValue().isEmpty();
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/widebridgepresence";
    }

    public NullableValue<String> getOrgId() {
        return orgId;
    }

    public NullableValue<List<TagItem>> getTags() {
        return tags;
    }

    public NullableValue<List<TaskItem>> getTasks() {
        return tasks;
    }

    public NullableValue<Long> getTimestamp() {
        return timestamp;
    }

    public NullableValue<String> getUserId() {
        return userId;
    }

    public NullableValue<String> getUserTypeId() {
        return userTypeId;
    }

    public boolean getSilent() {
        return silent;
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Every element carries a fixed ver attribute of "1.0".
        xml.attribute("ver", "1.0");
        xml.rightAngleBracket();

        // Every field is written even when both sides still hold the builder default, so each
        // payload has the same set of children.
        xml.append(attributeChangeXml("timestamp", timestamp));
        xml.append(attributeChangeXml("userId", userId));
        xml.append(attributeChangeXml("orgId", orgId));
        xml.append(attributeChangeXml("displayName", displayName));
        xml.append(attributeChangeXml("availability", availability));
        xml.append(attributeChangeXml("networkType", networkType));
        xml.append(attributeChangeXml("networkName", networkName));
        xml.append(attributeChangeXml("signalLevel", signalLevel));
        xml.append(attributeChangeXml("batteryLevel", batteryLevel));
        xml.append(attributeChangeXml("gpsStatus", gpsStatus));
        xml.append(attributeChangeXml("wifiStatus", wifiStatus));
        xml.append(attributeChangeXml("cellularStatus", cellularStatus));
        xml.append(attributeChangeXml("bluetoothStatus", bluetoothStatus));
        // With builder defaults, both sides hold an empty GeoLocation, so the geoLocation child
        // still contains a GeoLocation element on each side.
        xml.append(elementChangeXml("geoLocation", location.getOldValue(), location.getNewValue()));
        xml.append(attributeChangeXml("applicationData", applicationData));
        xml.append(tagChangesXml("tags", tags));
        xml.append(taskChangesXml("tasks", tasks));
        xml.append(attributeChangeXml("userTypeId", userTypeId));

        // Closes the element opened with this object's element name and namespace.
        xml.closeElement(this);
        return xml;
    }


    /**
     * Collects the old and new values of each field before build(). Setters return the builder so
     * calls can be chained, as PelbeRenPresenceConverter does, and any field left unset keeps the
     * default that the constructor assigned.
     */
    public static class Builder {


        public Builder setGpsStatus(GpsStatus value)
        {
            this.gpsStatus.setNewValue(value);
            return this;
        }

        public Builder setNetworkName(String value) {
            this.networkName.setNewValue(value);
            return this;
        }
        public Builder setNetworkType(NetworkType value) {
            this.networkType.setNewValue(value);
            return this;
        }
        public Builder setOrgId(String value) {
            this.orgId.setNewValue(value);
            return this;
        }
        /**
         * Takes an int that is boxed into the Integer pair. Unset levels stay at -1.
         */
        public Builder setSignalLevel(int value) {
            this.signalLevel.setNewValue(value);
            return this;
        }
        public Builder setTags(List<TagItem> value) {
            this.tags.setNewValue(value);
            return this;
        }
        public Builder setTasks(List<TaskItem> value) {
            this.tasks.setNewValue(value);
            return this;
        }
        public Builder setTimestamp(long value) {
            this.timestamp.setNewValue(value);
            return this;
        }
        public Builder setUserId(String value) {
            this.userId.setNewValue(value);
            return this;
        }
        public Builder setUserTypeId(String value) {
            this.userTypeId.setNewValue(value);
            return this;
        }
        public Builder setWifiStatus(WifiStatus value) {
            this.wifiStatus.setNewValue(value);
            return this;
        }
        /**
         * Sets a plain flag rather than a pair, so it has no setPrevious variant.
         */
        public Builder setSilent(boolean value) {
            this.silent = value;
            return this;
        }

        /**
         * Package-private like setLocation, so only code in this package, such as
         * PelbeRenPresenceConverter, can set locations.
         */
        Builder setPreviousLocation(GeoLocation geoLocation) {
            this.location.setOldValue(geoLocation);
            return this;
        }

        Builder setLocation(GeoLocation geoLocation) {
            this.location.setNewValue(geoLocation);
            return this;
        }

        public XmppPelbeRenPresence build() {
            // Passes the builder's current pairs to the constructor in the constructor's parameter
            // order.
            return new XmppPelbeRenPresence(timestamp, userId, orgId, displayName, availability, networkType, networkName, signalLevel, batteryLevel, cellularStatus, wifiStatus, bluetoothStatus, gpsStatus, location, applicationData, tags, tasks, userTypeId, silent);
        }

        public Builder setPreviousApplicationData(String value) {
            this.applicationData.setOldValue(value);
            return this;
        }
        public Builder setPreviousAvailability(Show value) {
            this.availability.setOldValue(value);
            return this;
        }
        /**
         * The int argument is boxed into the Integer pair.
         */
        public Builder setPreviousBatteryLevel(int value) {
            this.batteryLevel.setOldValue(value);
            return this;
        }
        public Builder setPreviousBluetoothStatus(BluetoothStatus value) {
            this.bluetoothStatus.setOldValue(value);
            return this;
        }

        public Builder setPreviousCellularStatus(CellularStatus value) {
            this.cellularStatus.setOldValue(value);
            return this;
        }
        public Builder setPreviousDisplayName(String value) {
            this.displayName.setOldValue(value);
            return this;
        }

        public Builder setPreviousGpsStatus(GpsStatus value) {
            this.gpsStatus.setOldValue(value);
            return this;
        }
        public Builder setPreviousNetworkName(String value) {
            this.networkName.setOldValue(value);
            return this;
        }
        public Builder setPreviousNetworkType(NetworkType value) {
            this.networkType.setOldValue(value);
            return this;
        }
        public Builder setPreviousOrgId(String value) {
            this.orgId.setOldValue(value);
            return this;
        }
        public Builder setPreviousSignalLevel(int value) {
            this.signalLevel.setOldValue(value);
            return this;
        }
        public Builder setPreviousTags(List<TagItem> value) {
            this.tags.setOldValue(value);
            return this;
        }
        public Builder setPreviousTasks(List<TaskItem> value) {
            this.tasks.setOldValue(value);
            return this;
        }
        public Builder setPreviousTimestamp(long value) {
            this.timestamp.setOldValue(value);
            return this;
        }
        public Builder setPreviousUserId(String value) {
            this.userId.setOldValue(value);
            return this;
        }
        public Builder setPreviousUserTypeId(String value) {

            this.userTypeId.setOldValue(value);
            return this;
        }
        public Builder setPreviousWifiStatus(WifiStatus value) {
            this.wifiStatus.setOldValue(value);
            return this;
        }
        public Builder setApplicationData(String value) {
            this.applicationData.setNewValue(value);
            return this;
        }
        public Builder setAvailability(Show value) {
            this.availability.setNewValue(value);
            return this;
        }
        public Builder setBatteryLevel(int value) {
            this.batteryLevel.setNewValue(value);
            return this;
        }
        public Builder setBluetoothStatus(BluetoothStatus value) {
            this.bluetoothStatus.setNewValue(value);
            return this;
        }
        public Builder setCellularStatus(CellularStatus value) {
            this.cellularStatus.setNewValue(value);
            return this;
        }
        public Builder setDisplayName(String value) {
            this.displayName.setNewValue(value);
            return this;
        }

        public Builder() {
            Long defaultValue;
            // The assignment inside the argument list stores the default in the local and passes
            // it first, and the second argument reads the same local, so old and new both start at
            // it. A payload built without setTimestamp therefore writes old="-1" and new="-1".
            this.timestamp = new NullableValue(defaultValue = -1L, defaultValue);
            // Strings and lists use the no-argument NullableValue, so their starting contents are
            // whatever NullableValue itself begins with.
            this.userId = new NullableValue();
            this.orgId = new NullableValue();
            this.displayName = new NullableValue();
            Show showDefault;
            // Availability starts as Show.unavailable on both sides.
            this.availability = new NullableValue(showDefault = Show.unavailable, showDefault);
            NetworkType networkTypeDefault;
            this.networkType = new NullableValue(networkTypeDefault = NetworkType.Unknown, networkTypeDefault);
            this.networkName = new NullableValue();
            Integer intDefault;
            this.signalLevel = new NullableValue(intDefault = -1, intDefault);
            // Reuses intDefault, so batteryLevel also starts at -1 on both sides, like
            // signalLevel.
            this.batteryLevel = new NullableValue(intDefault, intDefault);
            GpsStatus gpsStatusDefault;
            this.gpsStatus = new NullableValue(gpsStatusDefault = GpsStatus.Unknown, gpsStatusDefault);
            WifiStatus wifiStatusDefault;
            this.wifiStatus = new NullableValue(wifiStatusDefault = WifiStatus.Unknown, wifiStatusDefault);
            CellularStatus cellularStatusDefault;
            this.cellularStatus = new NullableValue(cellularStatusDefault = CellularStatus.Unknown, cellularStatusDefault);
            BluetoothStatus bluetoothStatusDefault;
            this.bluetoothStatus = new NullableValue(bluetoothStatusDefault = BluetoothStatus.Unknown, bluetoothStatusDefault);
            // Two separate GeoLocation objects are built with no fields set, one for each side.
            this.location = new NullableValue(GeoLocation.builder().build(), GeoLocation.builder().build());
            this.applicationData = new NullableValue();
            this.tags = new NullableValue();
            this.tasks = new NullableValue();
            this.userTypeId = new NullableValue();

            // Defaults to false, so payloads reach listeners unless setSilent(true) is called.
            this.silent = false;
        }

        private final NullableValue<Long> timestamp;
        private final NullableValue<String> userId;
        private final NullableValue<String> orgId;
        private final NullableValue<String> displayName;
        private final NullableValue<Show> availability;
        private final NullableValue<NetworkType> networkType;
        private final NullableValue<String> networkName;
        private final NullableValue<Integer> signalLevel;
        private final NullableValue<Integer> batteryLevel;
        private final NullableValue<GpsStatus> gpsStatus;
        private final NullableValue<WifiStatus> wifiStatus;
        private final NullableValue<CellularStatus> cellularStatus;
        private final NullableValue<BluetoothStatus> bluetoothStatus;
        private final NullableValue<GeoLocation> location;
        private final NullableValue<String> applicationData;
        private final NullableValue<List<TagItem>> tags;
        private final NullableValue<List<TaskItem>> tasks;
        private final NullableValue<String> userTypeId;
        /**
         * The only non-final builder field, because it is a plain boolean reassigned by setSilent
         * rather than a pair that is changed in place.
         */
        private boolean silent;
    }

}
