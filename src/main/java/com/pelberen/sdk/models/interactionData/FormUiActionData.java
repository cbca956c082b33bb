/*
 * Mutable carrier for a form UI action: a sub-action name, a list of string values, and a context
 * object, each with a getter and a setter.
 */
package com.pelberen.sdk.models.interactionData;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FormUiActionData {
    @SerializedName("context")
    private JsonObject context;

    @SerializedName("sub_action")
    private String subAction;

    /**
     * A list, so one action can carry several values; it is null if never set or absent from the
     * JSON.
     */
    @SerializedName("value")
    private List<String> value;

    public String getSubAction(){
        return subAction;
    }

    public JsonObject getContext(){
        return context;
    }

    public List<String> getValue(){
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public void setSubAction(String subAction) {
        this.subAction = subAction;
    }

    public void setContext(JsonObject context) {
        this.context = context;
    }
}
