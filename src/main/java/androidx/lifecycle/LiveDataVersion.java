package androidx.lifecycle;

/**
 * Reads the version of a LiveData, which LiveData keeps package-private: it grows by one on every
 * setValue or postValue delivery, so a caller can tell a value set after a given point from an
 * older one.
 */
public final class LiveDataVersion {
    private LiveDataVersion() {
    }

    public static int of(LiveData<?> liveData) {
        return liveData.getVersion();
    }
}
