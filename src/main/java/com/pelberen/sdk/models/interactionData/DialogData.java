/*
 * Carries the payload of dialog-style interactions, filled by Gson from snake_case JSON keys
 * through @SerializedName. Keys absent from the JSON leave int fields at 0 and object fields null.
 */
package com.pelberen.sdk.models.interactionData;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DialogData {
    @SerializedName("buttons")
    private Buttons buttons;

    /**
     * Stored as a 32-bit int, so it holds values only up to 2,147,483,647.
     */
    @SerializedName("creation_timestamp")
    private int creationTimestamp;

    @SerializedName("description")
    private String description;

    @SerializedName("start_time")
    private int startTime;

    @SerializedName("elements")
    private List<ElementsItem> elements;

    /**
     * The JSON key is severity, but the field and its getter use the name priority.
     */
    @SerializedName("severity")
    private int priority;

    @SerializedName("responders_count")
    private int respondersCount;

    @SerializedName("timer")
    private Timer timer;

    @SerializedName("task_id")
    private String taskId;

    @SerializedName("title")
    private String title;

    public Buttons getButtons(){
        return buttons;
    }

    public int getCreationTimestamp(){
        return creationTimestamp;
    }

    public String getDescription(){
        return description;
    }

    /**
     * Returns the stored list itself, or null if the key was absent.
     */
    public List<ElementsItem> getElements(){
        return elements;
    }

    public int getPriority(){
        return priority;
    }

    public int getRespondersCount(){
        return respondersCount;
    }

    public int getStartTime(){
        return startTime;
    }

    public String getTaskId(){
        return taskId;
    }

    public Timer getTimer(){
        return timer;
    }

    public String getTitle(){
        return title;
    }

    /**
     * Only buttons, creationTimestamp, description, elements and title have setters; startTime,
     * priority, respondersCount, timer and taskId have none, so only Gson or reflection fills
     * them.
     */
    public void setButtons(Buttons buttons) {
        this.buttons = buttons;
    }

    public void setCreationTimestamp(int creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setElements(List<ElementsItem> elements) {
        this.elements = elements;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
