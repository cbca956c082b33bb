package androidx.lifecycle;

/**
 * Reads the version of a LiveData, which LiveData keeps package-private: it grows by one on every
 * setValue or postValue delivery, so a caller can tell a value set after a given point from an
 * older one.
 */
public final class x_2 {
    private x_2() {
    }

    public static int a(LiveData<?> liveData) {
        return liveData.getVersion();
    }
}
