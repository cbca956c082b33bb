/*
 * Holds either a value or an error, built through success, failure or fromCallable. fromCallable
 * runs a Callable and captures any Exception it throws. getOrThrow returns the value when it is
 * non-null and otherwise throws the stored error.
 */
package app.util2;

import java.util.concurrent.Callable;

public class Result2<T, E extends Throwable> {
    private final T value;
    private final E error;

    private Result2(T value, E error) {
        this.value = value;
        this.error = error;
    }

    public static <T, E extends Throwable> Result2<T, E> success(T data) {
        return new Result2<T, E>(data, null);
    }

    public static <T, E extends Throwable> Result2<T, E> failure(E error) {
        return new Result2<T, E>(null, error);
    }

    public static <T> Result2<T, Exception> fromCallable(Callable<T> block) {
        try {
            return Result2.success(block.call());
        } catch (Exception e) {
            return Result2.failure(e);
        }
    }

    public T getOrThrow() throws E {
        if (this.value != null) {
            return this.value;
        }
        throw this.error;
    }
}
