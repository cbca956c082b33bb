package app.helpers;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Objects;

/**
 * Null-safe comparisons and small string helpers for collections of ids and settings.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /** True when both are null or equal. */
    public static boolean areEqual(@Nullable Object a, @Nullable Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Orders two names alphabetically, ignoring case; a null name sorts first. Negative when
     * {@code a} comes first, zero when they match.
     */
    public static int compareNames(@Nullable String a, @Nullable String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareToIgnoreCase(b);
    }

    /** The items' string forms joined by commas, e.g. "1,2,3"; "" for null or empty. */
    public static String toCommaSeparated(@Nullable Collection<?> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** True when {@code value} is a whole or decimal number, ignoring surrounding blanks. */
    public static boolean isNumeric(@Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
