package app.common;

import com.google.android.gms.internal.mlkit_common.zzsh;
import com.google.android.gms.internal.mlkit_common.zzss;
import com.google.mlkit.common.sdkinternal.Cleaner;

/**
 * Pairs the given Cleaner with a logger obtained under the "common" name.
 */
public final class MlKitCommonLogger {
    private final Cleaner commonSdk;
    private final zzsh logger;

    public MlKitCommonLogger(Cleaner commonSdk) {
        zzsh logger = zzss.zzb("common");
        this.commonSdk = commonSdk;
        this.logger = logger;
    }
}
