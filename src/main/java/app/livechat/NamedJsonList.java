/*
 * Pairs a name with a Gson JsonArray; both are stored as given and returned unchanged by the
 * getters.
 */
package app.livechat;

import com.google.gson.JsonArray;

public class NamedJsonList {
    private String name;
    private JsonArray items;

    public NamedJsonList(String name, JsonArray items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public JsonArray getItems() {
        return items;
    }
}
