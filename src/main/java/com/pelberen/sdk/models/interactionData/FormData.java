/*
 * Describes a form with its buttons, plain and localized title and subtitle, optional entity and
 * generic picker data, and a context object. Gson fills it from snake_case keys, and the class
 * offers only getters, so nothing here changes it after deserialization.
 */
package com.pelberen.sdk.models.interactionData;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class FormData {

    @SerializedName("buttons")
    private Buttons buttons;

    @SerializedName("localized_title")
    private LocalizedText localizedTitle;

    @SerializedName("localized_subtitle")
    private LocalizedText localizedSubtitle;

    @SerializedName("entity_picker_data")
    private EntityPickerData entityPickerData;

    @SerializedName("picker_data")
    private PickerData pickerData;

    /**
     * Kept as a raw JsonObject, so its keys are not fixed by this class and pass through unparsed.
     */
    @SerializedName(value = "context")
    private JsonObject context;

    /**
     * A plain string rather than an enum, so an unknown form type still deserializes without
     * error.
     */
    @SerializedName(value = "form_type")
    private String formType;

    @SerializedName(value = "subtitle")
    private String subtitle;

    @SerializedName(value = "title")
    private String title;


    public Buttons getButtons(){
        return buttons;
    }

    public EntityPickerData getEntityPickerData(){
        return entityPickerData;
    }

    public PickerData getPickerData(){
        return pickerData;
    }

    public String getTitle(){
        return title;
    }

    public String getSubtitle(){
        return subtitle;
    }

    public String getFormType(){
        return formType;
    }

    public LocalizedText getLocalizedTitle(){
        return localizedTitle;
    }

    public LocalizedText getLocalizedSubtitle(){
        return localizedSubtitle;
    }

    public JsonObject getContext(){
        return context;
    }

}
