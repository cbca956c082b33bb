package com.pelberen.sdk.models.userProfile;

import com.google.gson.annotations.SerializedName;

/**
 * The contact that the account's emergency calls go to.
 */
public class EmergencyContact {
    @SerializedName("id")
    private String id;
    @SerializedName("displayName")
    private String displayName;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
