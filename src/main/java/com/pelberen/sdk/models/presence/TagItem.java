/*
 * Represents one presence tag as both a Gson-mapped object, keyed by the @SerializedName names,
 * and a Smack extension element rendered by toXML. The three constructors set growing subsets of
 * fields; when not given, refID and value default to "" and the numeric fields to 0. toXML writes
 * a tag element with id, timestamp, active, timer and ref_id attributes, and the value as escaped
 * text content.
 */
package com.pelberen.sdk.models.presence;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class TagItem implements ExtensionElement, Serializable {
    @SerializedName("active")
    private int active;
    @SerializedName("id")
    private String id;
    @SerializedName("ref_id")
    private String refID = "";
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("timer")
    private long timer;
    @SerializedName("value")
    private String value = "";

    public TagItem(String id, int active) {
        this.id = id;
        this.active = active;
    }

    public TagItem(String id, int active, long timestamp) {
        this.id = id;
        this.active = active;
        this.timestamp = timestamp;
    }

    /**
     * Argument order differs from the three-argument constructor: timestamp comes before active
     * here.
     */
    public TagItem(String id, long timestamp, int active, long timer, String refId, String value) {

        this.id = id;
        this.timestamp = timestamp;
        this.active = active;
        this.timer = timer;
        this.refID = refId;
        this.value = value;
    }

    public int getActive() {
        return active;
    }

    /**
     * getElementName and getNamespace both return null; the element name "tag" is written only
     * inside toXML.
     */
    @Override
    public String getElementName() {
        return null;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getNamespace() {
        return null;
    }

    public String getRefID() {
        return refID;
    }

    public long getTimer() {
        return timer;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRefID(String refID) {
        this.refID = refID;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * refID and value are replaced by "" when null so the builder always gets a string, while id
     * is passed as is; e.g. new TagItem("x", 1) writes timestamp 0, active 1, timer 0 and an empty
     * ref_id with empty content.
     */
    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        return new XmlStringBuilder().halfOpenElement("tag")
            .attribute("id", id)
            .attribute("timestamp", timestamp)
            .attribute("active", active)
            .attribute("timer", timer)
            .attribute("ref_id", refID != null ? refID : "")
            .rightAngleBracket()
            .escapeAttributeValue(value != null ? value : "")
            .closeElement("tag");
    }
}
