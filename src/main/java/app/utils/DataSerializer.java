package app.utils;

import com.google.gson.Gson;

/** Writes the live chat's plain data (Hashtables, lists, strings, numbers) out as JSON text. */
public final class DataSerializer {
    private static final Gson GSON = new Gson();

    private DataSerializer() {
    }

    public static String serialize(Object data) {
        return GSON.toJson(data);
    }
}
