package app.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date text the synced user settings carry: ISO 8601 in UTC with milliseconds, e.g.
 * "2024-05-01T10:15:30.250Z", so devices in different time zones compare them correctly.
 */
public final class DateFormats {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateFormats() {
    }

    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return date == null ? null : newFormat().format(date);
    }

    /**
     * Null for null or text that is not in this format.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return newFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
