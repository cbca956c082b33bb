package app.helpers;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Turns a reverse-geocoding response into a one-line address: Google's "formatted_address" for a
 * Google result, the "display_name" of a Nominatim result otherwise.
 */
public final class AddressFormatter {

    public static final AddressFormatter instance = new AddressFormatter();

    private AddressFormatter() {
    }

    /** The address, or null when the response is missing or has no address. */
    @Nullable
    public String formatAddress(@Nullable JsonObject response, boolean fromGoogle) {
        if (response == null) {
            return null;
        }
        JsonElement address = response.get(fromGoogle ? "formatted_address" : "display_name");
        if (address == null || address.isJsonNull()) {
            return null;
        }
        return address.getAsString();
    }
}
