package app.common;

import com.google.android.gms.internal.mlkit_common.zzsh;
import com.google.android.gms.internal.mlkit_common.zzss;
import com.google.mlkit.common.sdkinternal.g_2;

/**
 * Pairs the given g_2 with a logger obtained under the "common" name.
 */
public final class MlKitCommonLogger {
    private final g_2 commonSdk;
    private final zzsh logger;

    public MlKitCommonLogger(g_2 commonSdk) {
        zzsh logger = zzss.zzb("common");
        this.commonSdk = commonSdk;
        this.logger = logger;
    }
}
