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

/**
 * IQ carrying the extended roster: either a request with an optional version, or a result or push
 * with items. The push handler in ExtendedRosterManager registers the same element name and
 * namespace, so they must change together.
 */
public class RosterIq extends IQ {

    private String version;

    /**
     * Guarded by its own monitor, and getItems hands out copies.
     */
    private final List<RosterItem> items = new ArrayList<>();

    public RosterIq() {
        super("pelberen-x-roster", "pelberen:roster:x");
    }

    public void addItem(RosterIq.RosterItem item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public List<RosterItem> getItems() {
        synchronized (items) {
            // A copy, so callers can iterate or change it without holding the lock or altering
            // this IQ.
            return new ArrayList<>(items);
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // optAttribute writes ver only when version is non-null. rightAngleBracket closes the
        // opening tag and must come before the items are appended as children.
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
     * One contact of the extended roster, keyed by its bare JID. Only the JID and eleven string
     * fields take part in equals, hashCode and toXML. All other fields are kept locally and are
     * compared only by ExtendedRosterManager.
     */
    public static class RosterItem implements NamedElement {

        private String phone;
        private String email;
        private String groupName;
        private String displayAlias;
        private String firstName;
        private String lastName;
        private String role;
        private String color;
        private String department;
        private String permission;
        private String priority;
        private String shortCode;
        private String info;
        private String note;
        private String country;
        private String language;
        private String title;
        private String website;
        private String location;
        private String homeAddress;
        private String timezone;
        private String displayName;
        private String sortKey;
        private String spokenName;
        private String fullName;
        private String avatarUrl;
        private String photoUrl;
        private String socialHandle;
        private int generation;
        private int level;
        private int score;
        private int rating;
        private int unreadCount;
        private int rank;
        private int sortOrder;
        private boolean pending;
        private boolean subscribed;
        private boolean active;
        private boolean blocked;
        private String nickname;
        private boolean approved;
        private AlertStyle inboundStyle;
        private boolean flagged;
        private boolean hidden;
        private boolean muted;
        private String statusMessage;
        private boolean starred;
        private AlertStyle outboundStyle;

        /**
         * Raw lists whose element types are set by the typed setters and getters: List<Double> for
         * scores, and three nested levels of lists of Double for geoShapes.
         */
        private List scores;
        private List groups;
        private List tags;
        private List geoShapes;
        private List teams;
        private List aliases;
        private List extraNumbers;
        private List nicknames;
        private final BareJid jid;

        public RosterItem(BareJid jid) {
            // A null jid fails here with an exception, so every item has a jid.
            this.jid = Objects.requireNonNull(jid);
        }

        public boolean isPending() {
            return pending;
        }

        public String getSpokenName() {
            return spokenName;
        }

        public String getEmail() {
            return email;
        }

        public AlertStyle getOutboundStyle() {
            return outboundStyle;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public boolean isSubscribed() {
            return subscribed;
        }

        public String getNote() {
            return note;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getSocialHandle() {
            return socialHandle;
        }

        public String getHomeAddress() {
            return homeAddress;
        }

        public String getTitle() {
            return title;
        }

        public boolean isApproved() {
            return approved;
        }

        public List<String> getNicknames() {
            return nicknames;
        }

        public int getLevel() {
            return level;
        }

        public boolean isActive() {
            return active;
        }

        public String getPhone() {
            return phone;
        }

        public int getScore() {
            return score;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setShortCode(String shortCode) {
            this.shortCode = shortCode;
        }

        public List<String> getExtraNumbers() {
            return extraNumbers;
        }

        /**
         * Stores the caller's list as is, with no copy, as the other list setters do. Later
         * changes to that list show through this item and through the change check in
         * ExtendedRosterManager.
         */
        public void setScores(List<Double> list) {
            this.scores = list;
        }

        public boolean isStarred() {
            return starred;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public String getShortCode() {
            return shortCode;
        }

        public List<String> getGroups() {
            return groups;
        }

        public void setInboundStyle(AlertStyle inboundStyle) {
            this.inboundStyle = inboundStyle;
        }

        public BareJid getJid() {
            return jid;
        }

        public boolean isMuted() {
            return muted;
        }

        public int getRank() {
            return rank;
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

        public void setGeoShapes(List<List<List<Double>>> geoShapes) {
            this.geoShapes = geoShapes;
        }

        public List<String> getTeams() {
            return teams;
        }

        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        public String getSortKey() {
            return sortKey;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setPriority(String priority) {
            this.priority = priority;
        }

        public void setOutboundStyle(AlertStyle outboundStyle) {
            this.outboundStyle = outboundStyle;
        }

        public String getWebsite() {
            return website;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }

        public void setWebsite(String website) {
            this.website = website;
        }

        public void setLocation(String location) {
            this.location = location;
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

        public List<List<List<Double>>> getGeoShapes() {
            return geoShapes;
        }

        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        public void setNicknames(List<String> nicknames) {
            this.nicknames = nicknames;
        }

        public AlertStyle getInboundStyle() {
            return inboundStyle;
        }

        public void setHomeAddress(String homeAddress) {
            this.homeAddress = homeAddress;
        }

        public void setNote(String note){
            this.note = note;
        }

        public int getRating() {
            return rating;
        }

        public void setSubscribed(boolean subscribed) {
            this.subscribed = subscribed;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }

        public String getLocation() {
            return location;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        public void setExtraNumbers(List<String> extraNumbers) {
            this.extraNumbers = extraNumbers;
        }

        public void setSpokenName(String speakingName){
            this.spokenName = speakingName;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public String getRole() {
            return role;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setStarred(boolean starred) {
            this.starred = starred;
        }

        public void setRating(int rating) {
            this.rating = rating;
        }

        public void setGeneration(int generation) {
            this.generation = generation;
        }

        public void setApproved(boolean approved) {
            this.approved = approved;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public void setUnreadCount(int unreadCount) {
            this.unreadCount = unreadCount;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public String getDisplayName(){
            return this.displayName;
        }

        public String getInfo() {
            return info;
        }

        public void setTeams(List<String> teams) {
            this.teams = teams;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setSocialHandle(String socialHandle) {
            this.socialHandle = socialHandle;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public void setGroups(List<String> groups) {
            this.groups = groups;
        }

        public String getPriority() {
            return priority;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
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

        public String getTimezone() {
            return timezone;
        }

        public void setBlocked(boolean blocked) {
            this.blocked = blocked;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public void setEmail(String email){
            this.email = email;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        public List<Double> getScores() {
            return scores;
        }

        public int getGeneration() {
            return generation;
        }

        public void setDisplayName(String displayName){
            this.displayName = displayName;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getFullName() {
            return fullName;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public List<String> getTags() {
            return tags;
        }

        public boolean isBlocked() {
            return blocked;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Uses getClass rather than instanceof, so an instance of a subclass never equals a
            // plain RosterItem.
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
            if (!TextUtils.equals(role, other.role)) {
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
            if (jid == null) {
                if (other.jid != null) {
                    return false;
                }
            } else if (!jid.k0(other.jid)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds in the same eleven strings that equals compares, each step being result = 31 *
            // result + hash, with null adding 0. Leaving out jid still gives equal items equal
            // hashes. Example: with only phone set, the result is (31 + phone.hashCode()) * 31^10,
            // wrapped in int arithmetic.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((phone == null) ? 0 : phone.hashCode());
            result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
            result = prime * result + ((email == null) ? 0 : email.hashCode());
            result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
            result = prime * result + ((role == null) ? 0 : role.hashCode());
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
            // Name of each child element inside the roster IQ.
            return "item";
        }

        @Override
        public CharSequence toXML(XmlEnvironment enclosingNamespace) {
            // XmlStringBuilder(this) opens the item element, and closeElement(this) at the end
            // closes it. Writes jid and the eleven strings in a fixed order, with hyphenated
            // element names except short_code. Other fields are never sent.
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.attribute("jid", jid);
            xml.rightAngleBracket();
            xml.openElement("phone");
            xml.escape(phone);
            xml.closeElement("phone");
            xml.openElement("email");
            xml.escape(email);
            xml.closeElement("email");
            xml.openElement("first-name");
            xml.escape(firstName);
            xml.closeElement("first-name");
            xml.openElement("last-name");
            xml.escape(lastName);
            xml.closeElement("last-name");
            xml.openElement("role");
            xml.escape(role);
            xml.closeElement("role");
            xml.openElement("color");
            xml.escape(color);
            xml.closeElement("color");
            xml.openElement("department");
            xml.escape(department);
            xml.closeElement("department");
            xml.openElement("permission");
            xml.escape(permission);
            xml.closeElement("permission");
            xml.openElement("priority");
            xml.escape(priority);
            xml.closeElement("priority");
            xml.openElement("short_code");
            xml.escape(shortCode);
            xml.closeElement("short_code");
            xml.openElement("info");
            xml.escape(info);
            xml.closeElement("info");
            xml.closeElement(this);
            return xml;
        }
    }
}
