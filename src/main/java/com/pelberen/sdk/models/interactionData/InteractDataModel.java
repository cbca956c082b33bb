/*
 * Wraps one interaction: a payload of type T plus flags such as critical, tts and
 * response_required, presentation fields and location data. Gson fills the annotated fields from
 * snake_case keys; participantId, fromId, date, fromDisplayName and externalId have no annotation,
 * so Gson reads and writes them under their Java field names. Every field has a getter and a
 * setter, and getInteractionId is the only getter that changes state.
 */
package com.pelberen.sdk.models.interactionData;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.pelberen.sdk.models.entities.TaskLocation;

import java.util.Date;
import java.util.UUID;

/**
 * Because of type erasure Gson cannot learn T from the class alone, so deserializing needs the
 * full parameterized Type; without it an object payload comes back as a LinkedTreeMap rather than
 * T.
 */
public class InteractDataModel<T> {
    @SerializedName("data")
    private T data;

    @SerializedName("type")
    private String type;

    @SerializedName("critical")
    private boolean critical;

    @SerializedName("response_required")
    private boolean responseRequired;

    @SerializedName("tts")
    private boolean tts;

    @SerializedName("view")
    private String view;

    @SerializedName("sound")
    private String sound;

    @SerializedName("lang")
    private String languageTag;

    @SerializedName("location")
    private TaskLocation location;

    @SerializedName("tts_url")
    private String ttsUrl;

    @SerializedName("geoloc")
    private Location geoloc;

    /**
     * Raw JsonObject, so metadata keys pass through without a fixed schema.
     */
    @SerializedName(value = "metadata")
    private JsonObject metaData;

    @SerializedName(value = "style")
    private InteractionStyle style;

    @SerializedName(value = "interaction_id")
    private String interactionId;

    private String participantId;
    private String fromId;
    /**
     * By default Gson writes a Date as formatted text, not a number, unless the Gson instance sets
     * a date format or adapter.
     */
    private Date date;
    private String fromDisplayName;
    private String externalId;

    public T getData() { return data; }
    public String getType(){ return type; }
    public boolean isCritical(){ return critical; }
    public boolean isResponseRequired() {
        return responseRequired;
    }
    public boolean isTts(){ return tts; }
    public String getView(){ return view; }
    public String getSound(){ return sound; }
    public String getLanguageTag(){ return languageTag; }
    public TaskLocation getLocation(){ return location; }
    public String getTtsUrl(){ return ttsUrl; }
    public Location getGeoloc(){ return geoloc; }
    public JsonObject getMetaData(){ return metaData; }
    public InteractionStyle getStyle(){ return style; }
    /**
     * Assigns a random UUID on the first call when none was set or deserialized, then returns that
     * same id on later calls; setInteractionId(null) makes the next call generate a fresh one.
     * Because the id is stored, serializing after this call includes it under interaction_id.
     */
    public String getInteractionId(){
            if (interactionId == null){
                interactionId = UUID.randomUUID().toString();
            }

            return interactionId;
    }
    public String getParticipantId(){ return participantId; }
    public String getFromId(){ return fromId; }
    public Date getDate(){ return date; }
    public String getFromDisplayName() { return fromDisplayName; }
    public String getExternalId(){ return externalId; }

    //setter

    public void setData(T data) {
        this.data = data;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public void setResponseRequired(boolean responseRequired){
        this.responseRequired = responseRequired;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
    }

    public void setLocation(TaskLocation location) {
        this.location = location;
    }

    public void setTtsUrl(String ttsUrl) {
        this.ttsUrl = ttsUrl;
    }

    public void setGeoloc(Location geoloc){
        this.geoloc = geoloc;
    }

    public void setMetaData(JsonObject metaData) {
        this.metaData = metaData;
    }

    public void setStyle(InteractionStyle style) {
        this.style = style;
    }

    public void setInteractionId(String interactionId){
        this.interactionId = interactionId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setFromId(String fromId){
        this.fromId = fromId;
    }

    public void setFromDisplayName(String fromDisplayName){
        this.fromDisplayName = fromDisplayName;
    }

    public void setDate(Date date){
        this.date = date;
    }

    public void setExternalId(String externalId){
        this.externalId = externalId;
    }
}
