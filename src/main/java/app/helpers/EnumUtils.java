/*
 * Looks up enum constants reflectively from a Class and falls back to a caller-supplied default
 * when no constant fits.
 */
package app.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class EnumUtils {

    public static <T extends Enum> T fromOrdinal(Class<T> enumClass, int ordinal, T defaultValue) {
        final T[] constants = enumClass.getEnumConstants();

        // Negative or too-large ordinals give the default: with three constants, ordinal 3 returns
        // defaultValue.
        if (ordinal >= 0 && ordinal < constants.length) {
            return constants[ordinal];
        }

        return defaultValue;

    }

    public static <T extends Enum> T findFirst(Class<T> enumClass, Predicate<T> rule, T defaultValue) {
        // The candidates come from toSet's HashSet, so when several constants match, the one
        // returned follows hash iteration order, not declaration order.
        final List<T> result = new ArrayList<>(CollectionUtils.select(toSet(enumClass), rule));

        if (!result.isEmpty()) {
            return result.get(0);
        } else {
            return defaultValue;
        }
    }

    public static <T extends Enum> Set<T> toSet(Class<T> enumClass) {
        return new HashSet<>(Arrays.asList(enumClass.getEnumConstants()));
    }

}
