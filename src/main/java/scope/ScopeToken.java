package scope;

import androidx.annotation.Nullable;

/**
 * The token of the scope the current thread runs in, if any. Code that builds process-wide
 * singletons clears it with {@code swap(null)} and restores the returned token afterwards, so
 * the singleton is not tied to the caller's scope.
 */
public final class ScopeToken {

    private static final ThreadLocal<ScopeToken> CURRENT = new ThreadLocal<>();

    private ScopeToken() {
    }

    /**
     * Makes {@code token} the current thread's token (none when null) and returns the previous one.
     */
    @Nullable
    public static ScopeToken swap(@Nullable ScopeToken token) {
        ScopeToken previous = CURRENT.get();
        if (token == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(token);
        }
        return previous;
    }

    @Nullable
    public static ScopeToken replace(@Nullable ScopeToken token) {
        return swap(token);
    }
}
