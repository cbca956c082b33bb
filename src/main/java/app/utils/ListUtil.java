package app.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/** Small list helpers for the chat's cards. */
public final class ListUtil {
    private ListUtil() {
    }

    /** Each item of [list] passed through [mapper], in order; an empty list for a null one. */
    public static <T, R> List<R> map(List<T> list, Function<? super T, ? extends R> mapper) {
        List<R> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                result.add(mapper.apply(item));
            }
        }
        return result;
    }

    /** The position of the first item of [list] equal to [value] (compared as text when the types differ), or -1. */
    public static int indexOf(List<?> list, Object value) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (Objects.equals(item, value) || (item != null && value != null && String.valueOf(item).equals(String.valueOf(value)))) {
                return i;
            }
        }
        return -1;
    }
}
