/*
 * Models the custom roster IQ exchanged with the server: an optional version plus a list of items.
 * Each item describes one entry by its bare JID together with many contact, group and geofence
 * attributes. ExtendedRosterManager sends an empty RosterIq from reload, receives RosterIq replies
 * and pushes, caches their items by JID and compares them field by field. Serialization writes
 * only the ver attribute and, per item, the JID and eleven text fields; every other field is set
 * and read only through its accessors. The item list is guarded by its own monitor, so items can
 * be added while the IQ is read or serialized.
 */
package com.pelberen.sdk.services.xmpp.extendedRoster;

import android.text.TextUtils;

import com.pelberen.sdk.models.entities.AlertStyle;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.Objects;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.BareJid;

public class RosterIq extends IQ {

    /**
     * Written as the ver attribute; null leaves the attribute out.
     */
    private String version;

    /**
     * Every access in this class synchronizes on the list itself.
     */
    private final List<RosterItem> items = new ArrayList<>();

    public RosterIq() {
        // This element name and namespace pair is the one RosterPushHandler registers for, so
        // pushes of this element reach that handler.
        super("pelberen-x-roster", "pelberen:roster:x");
    }

    /**
     * Appends without checks, so null items and repeated JIDs are kept. The manager skips nulls,
     * and a later item for the same JID replaces an earlier one in its cache.
     */
    public void addItem(RosterIq.RosterItem item) {
        synchronized (items) {
            items.add(item);
        }
    }

    /**
     * Returns a copy, so callers can iterate while items are still being added; the items
     * themselves are shared.
     */
    public List<RosterItem> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    /**
     * Writes ver, closes the opening tag, then appends each item's XML in list order; with no
     * items the element has no children.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("ver", version);
        xml.rightAngleBracket();
        synchronized (items) {
            for (RosterIq.RosterItem item : items) {
                xml.append(item.toXML());
            }
        }
        return xml;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * One roster entry identified by its non-null bare JID. Every other field is optional and
     * defaults to null, zero or false until a setter runs.
     */
    public static class RosterItem implements NamedElement {

        /**
         * phone, email, firstName, lastName, userRole, color, department, permission, priority,
         * shortCode and info are the only fields used by equals, hashCode and toXML.
         */
        private String phone;
        private String email;
        /**
         * groupName, displayAlias, sensorType, photoUrl, creatorId, alarm, type, unit, editable,
         * the alert flags and styles, availableTaskStatuses, aliases and the fields from
         * pushToAction on are outside the manager's change check. A change to any of them alone
         * does not mark an item as updated.
         */
        private String groupName;
        private String displayAlias;
        private String firstName;
        private String lastName;
        private String userRole;
        private String color;
        private String department;
        private String permission;
        private String priority;
        private String shortCode;
        private String info;
        private String location;
        private String country;
        private String userTypeId;
        private String createdBy;
        private String name;
        private String description;
        private String displayName;
        private String uri;
        private String symbol;
        private String sensorType;
        private String geofenceId;
        private String exposureType;
        private String updateBy;
        private String photoUrl;
        private String creatorId;
        /**
         * The manager compares these ints with ==, so 0 on both sides, the default when no setter
         * ran, counts as unchanged.
         */
        private int pttTime;
        private int creationTimestamp;
        private int updateTimestamp;
        private int communicationType;
        private int proximity;
        private int severity;
        private int perimeter;
        private boolean dynamicGroup;
        private boolean active;
        private boolean alarm;
        private boolean groupOnlyBroadcast;
        private String type;
        private boolean pttLocking;
        /**
         * May stay null; written to no XML and used by no comparison.
         */
        private AlertStyle alertOnEnterStyle;
        private boolean editable;
        private boolean groupAdmin;
        private boolean alertOnLeave;
        private String unit;
        private boolean alertOnEnter;
        private AlertStyle alertOnLeaveStyle;

        /**
         * Raw lists whose element types are set by the typed setters and getters: List<Double> for
         * poiLocation, and three nested levels of lists of Double for area.
         */
        private List poiLocation;
        /**
         * These contact lists are raw as well. Their getters return them as List<String> through
         * an unchecked conversion, so a wrong element type fails with ClassCastException only when
         * an element is read.
         */
        private List affectedContacts;
        private List alertedContacts;
        private List area;
        private List availableTaskStatuses;
        private List aliases;
        private List exposureContacts;
        private List teamMembers;
        /**
         * Set once by the constructor; it is the key under which the manager caches this item.
         */
        private final BareJid jid;
        private String pushToAction;
        private String editPermission;
        private String uuid;
        private List<String> receivers;

        public String getUnit() {
            return unit;
        }

        public String getPushToAction() {
            return pushToAction;
        }

        public void setPushToAction(String pushToAction) {
            this.pushToAction = pushToAction;
        }

        public String getEditPermission() {
            return editPermission;
        }

        public void setEditPermission(String editPermission) {
            this.editPermission = editPermission;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public List<String> getReceivers() {
            return receivers;
        }

        public void setReceivers(List<String> receivers) {
            this.receivers = receivers;
        }

        /**
         * Objects.requireNonNull throws at once on a null JID, so every item carries a usable map
         * key.
         */
        public RosterItem(BareJid jid) {
            this.jid = Objects.requireNonNull(jid);
        }

        public boolean isDynamicGroup() {
            return dynamicGroup;
        }

        public String getGeofenceId() {
            return geofenceId;
        }

        public String getEmail() {
            return email;
        }

        public AlertStyle getAlertOnLeaveStyle() {
            return alertOnLeaveStyle;
        }

        public String getUserTypeId() {
            return userTypeId;
        }

        public void setUserTypeId(String userTypeId) {
            this.userTypeId = userTypeId;
        }

        public boolean isActive() {
            return active;
        }

        public String getLocation() {
            return location;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getCreatorId() {
            return creatorId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public boolean isPttLocking() {
            return pttLocking;
        }

        /**
         * Unchecked view of the raw list. Besides List.equals, the manager also compares its size
         * with the previous item's list when both are non-null.
         */
        public List<String> getTeamMembers() {
            return teamMembers;
        }

        public int getCreationTimestamp() {
            return creationTimestamp;
        }

        public boolean isAlarm() {
            return alarm;
        }

        public String getPhone() {
            return phone;
        }

        public int getUpdateTimestamp() {
            return updateTimestamp;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setShortCode(String shortCode) {
            this.shortCode = shortCode;
        }

        public List<String> getExposureContacts() {
            return exposureContacts;
        }

        /**
         * Stores the caller's list itself, so later changes made by the caller show in this item
         * and in the manager's cache.
         */
        public void setPoiLocation(List<Double> list) {
            this.poiLocation = list;
        }

        public boolean isAlertOnEnter() {
            return alertOnEnter;
        }

        public boolean isGroupAdmin() {
            return groupAdmin;
        }

        public void setGroupAdmin(boolean groupAdmin) {
            this.groupAdmin = groupAdmin;
        }

        public int getProximity() {
            return proximity;
        }

        public String getShortCode() {
            return shortCode;
        }

        public List<String> getAffectedContacts() {
            return affectedContacts;
        }

        public void setAlertOnEnterStyle(AlertStyle alertOnEnterStyle) {
            this.alertOnEnterStyle = alertOnEnterStyle;
        }

        public BareJid getJid() {
            return jid;
        }

        public boolean isAlertOnLeave() {
            return alertOnLeave;
        }

        public int getSeverity() {
            return severity;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getPermission() {
            return permission;
        }

        /**
         * Three levels of nested lists of Double, stored by reference. The manager compares them
         * with List.equals, which walks every level and element.
         */
        public void setArea(List<List<List<Double>>> area) {
            this.area = area;
        }

        public List<String> getAvailableTaskStatuses() {
            return availableTaskStatuses;
        }

        public void setSensorType(String sensorType) {
            this.sensorType = sensorType;
        }

        public String getSensorType() {
            return sensorType;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setPriority(String priority) {
            this.priority = priority;
        }

        public void setAlertOnLeaveStyle(AlertStyle alertOnLeaveStyle) {
            this.alertOnLeaveStyle = alertOnLeaveStyle;
        }

        public String getName() {
            return name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public List<String> getAliases() {
            return aliases;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setDisplayAlias(String displayAlias) {
            this.displayAlias = displayAlias;
        }

        public List<List<List<Double>>> getArea() {
            return area;
        }

        public void setPerimeter(int perimeter) {
            this.perimeter = perimeter;
        }

        public void setTeamMembers(List<String> teamMembers) {
            this.teamMembers = teamMembers;
        }

        public AlertStyle getAlertOnEnterStyle() {
            return alertOnEnterStyle;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setLocation(String location){
            this.location = location;
        }

        public int getCommunicationType() {
            return communicationType;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }

        public String getDescription() {
            return description;
        }

        public void setExposureType(String exposureType) {
            this.exposureType = exposureType;
        }

        public void setDynamicGroup(boolean dynamicGroup) {
            this.dynamicGroup = dynamicGroup;
        }

        public void setExposureContacts(List<String> exposureContacts) {
            this.exposureContacts = exposureContacts;
        }

        /**
         * The parameter speakingName is stored as geofenceId, the value that getGeofenceId returns
         * and the manager compares.
         */
        public void setGeofenceId(String speakingName){
            this.geofenceId = speakingName;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public String getUserRole() {
            return userRole;
        }

        public void setAlarm(boolean alarm) {
            this.alarm = alarm;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        public void setAlertOnEnter(boolean alertOnEnter) {
            this.alertOnEnter = alertOnEnter;
        }

        public void setCommunicationType(int communicationType) {
            this.communicationType = communicationType;
        }

        public void setPttTime(int pttTime) {
            this.pttTime = pttTime;
        }

        public void setPttLocking(boolean pttLocking) {
            this.pttLocking = pttLocking;
        }

        public int getPerimeter() {
            return perimeter;
        }

        public void setProximity(int proximity) {
            this.proximity = proximity;
        }

        public void setUpdateTimestamp(int updateTimestamp) {
            this.updateTimestamp = updateTimestamp;
        }

        public String getSymbol(){
            return this.symbol;
        }

        public String getInfo() {
            return info;
        }

        public void setAvailableTaskStatuses(List<String> availableTaskStatuses) {
            this.availableTaskStatuses = availableTaskStatuses;
        }

        public String getUpdateBy() {
            return updateBy;
        }

        public void setCreatorId(String creatorId) {
            this.creatorId = creatorId;
        }

        public void setUserRole(String userRole) {
            this.userRole = userRole;
        }

        public void setAffectedContacts(List<String> affectedContacts) {
            this.affectedContacts = affectedContacts;
        }

        public String getPriority() {
            return priority;
        }

        public void setSeverity(int severity) {
            this.severity = severity;
        }

        public void setAlertedContacts(List<String> alertedContacts) {
            this.alertedContacts = alertedContacts;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setAlertOnLeave(boolean alertOnLeave) {
            this.alertOnLeave = alertOnLeave;
        }

        public void setAliases(List<String> aliases) {
            this.aliases = aliases;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getCountry() {
            return country;
        }

        public String getUri() {
            return uri;
        }

        public void setGroupOnlyBroadcast(boolean groupOnlyBroadcast) {
            this.groupOnlyBroadcast = groupOnlyBroadcast;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setUpdateBy(String updateBy) {
            this.updateBy = updateBy;
        }

        public void setEmail(String email){
            this.email = email;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        /**
         * Returns the raw list unchecked as List<Double>.
         */
        public List<Double> getPoiLocation() {
            return poiLocation;
        }

        public int getPttTime() {
            return pttTime;
        }

        public void setSymbol(String symbol){
            this.symbol = symbol;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getExposureType() {
            return exposureType;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void setCreationTimestamp(int creationTimestamp) {
            this.creationTimestamp = creationTimestamp;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public List<String> getAlertedContacts() {
            return alertedContacts;
        }

        public boolean isGroupOnlyBroadcast() {
            return groupOnlyBroadcast;
        }

        /**
         * Compares only the eleven text fields and the JID, with null equal to null through
         * TextUtils.equals. Two items for the same JID that differ only in displayName are
         * therefore equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // getClass rejects subclasses, which keeps equals symmetric between a RosterItem and
            // any subclass instance.
            if (getClass() != obj.getClass()) {
                return false;
            }
            RosterItem other = (RosterItem) obj;

            if (!TextUtils.equals(phone, other.phone)) {
                return false;
            }
            if (!TextUtils.equals(firstName, other.firstName)) {
                return false;
            }
            if (!TextUtils.equals(lastName, other.lastName)) {
                return false;
            }
            if (!TextUtils.equals(userRole, other.userRole)) {
                return false;
            }
            if (!TextUtils.equals(email, other.email)) {
                return false;
            }
            if (!TextUtils.equals(color, other.color)) {
                return false;
            }
            if (!TextUtils.equals(department, other.department)) {
                return false;
            }
            if (!TextUtils.equals(permission, other.permission)) {
                return false;
            }
            if (!TextUtils.equals(priority, other.priority)) {
                return false;
            }
            if (!TextUtils.equals(shortCode, other.shortCode)) {
                return false;
            }
            if (!TextUtils.equals(info, other.info)) {
                return false;
            }
            // jid is always non-null after construction, so in practice this is a plain jid.equals
            // on the other item's JID.
            if (jid == null) {
                if (other.jid != null) {
                    return false;
                }
            } else if (!jid.equals(other.jid)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same eleven text fields, each null as 0, with multiplier 31. The jid is
            // left out, which still gives equal items equal hashes because equals checks those
            // fields and more.
            final int prime = 31;
            int result = 1;
            // Example: with only phone set to "1", result becomes 31 + 49 = 80. Each later line
            // adds 0, giving 80 times 31 to the tenth power, with int overflow wrapping silently.
            result = prime * result + ((phone == null) ? 0 : phone.hashCode());
            result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
            result = prime * result + ((email == null) ? 0 : email.hashCode());
            result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
            result = prime * result + ((userRole == null) ? 0 : userRole.hashCode());
            result = prime * result + ((color == null) ? 0 : color.hashCode());
            result = prime * result + ((department == null) ? 0 : department.hashCode());
            result = prime * result + ((permission == null) ? 0 : permission.hashCode());
            result = prime * result + ((priority == null) ? 0 : priority.hashCode());
            result = prime * result + ((shortCode == null) ? 0 : shortCode.hashCode());
            result = prime * result + ((info == null) ? 0 : info.hashCode());
            return result;
        }

        @Override
        public String getElementName() {
            // XmlStringBuilder(this) and closeElement(this) take the tag name from here.
            return "item";
        }

        @Override
        public CharSequence toXML(XmlEnvironment enclosingNamespace) {
            // Opens the item tag with no namespace of its own and writes jid as an attribute. Each
            // of the eleven text fields then becomes a child element that is always written, with
            // null as empty text.
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.attribute("jid", jid);
            xml.rightAngleBracket();
            xml.openElement("phone");
            xml.escape(phone == null ? "" : phone);
            xml.closeElement("phone");
            xml.openElement("email");
            xml.escape(email == null ? "" : email);
            xml.closeElement("email");
            xml.openElement("first-name");
            xml.escape(firstName == null ? "" : firstName);
            xml.closeElement("first-name");
            xml.openElement("last-name");
            xml.escape(lastName == null ? "" : lastName);
            xml.closeElement("last-name");
            xml.openElement("role");
            xml.escape(userRole == null ? "" : userRole);
            xml.closeElement("role");
            xml.openElement("color");
            xml.escape(color == null ? "" : color);
            xml.closeElement("color");
            xml.openElement("department");
            xml.escape(department == null ? "" : department);
            xml.closeElement("department");
            xml.openElement("permission");
            xml.escape(permission == null ? "" : permission);
            xml.closeElement("permission");
            xml.openElement("priority");
            xml.escape(priority == null ? "" : priority);
            xml.closeElement("priority");
            // This tag uses an underscore, while first-name and last-name use hyphens; whatever
            // reads this XML must expect exactly these names.
            xml.openElement("short_code");
            xml.escape(shortCode == null ? "" : shortCode);
            xml.closeElement("short_code");
            xml.openElement("info");
            xml.escape(info == null ? "" : info);
            xml.closeElement("info");
            // Writes the closing item tag using getElementName.
            xml.closeElement(this);
            return xml;
        }
    }
}
