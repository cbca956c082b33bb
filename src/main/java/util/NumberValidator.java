package util;

/**
 * Checks whether text is a whole number that fits the given type.
 */
public final class NumberValidator {
    private NumberValidator() {
    }

    public static boolean isLong(String value) {
        if (value == null) {
            return false;
        }
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
