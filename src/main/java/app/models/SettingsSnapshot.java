package app.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's synced settings as stored on the server: the values by key and when they were last
 * changed.
 */
public class SettingsSnapshot {
    @SerializedName("lastModifyDate")
    public String lastModifyDate;

    @SerializedName("settings")
    public Map<String, Object> settings = new HashMap<>();
}
