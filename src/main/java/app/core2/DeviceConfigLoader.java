package app.core2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import app.bluetooth.AppBluetoothManager;
import network.ConfigLoader;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Process-wide SoundManager, built on the application context the first time it is asked for.
 */
public final class DeviceConfigLoader extends SoundManager {
    private static DeviceConfigLoader instance = null;

    private DeviceConfigLoader(Context context) {
        this.context = context;
    }

    public static DeviceConfigLoader getInstance(Context context) {
        if (instance == null) {
            // The current OnViewChangedNotifier is cleared while the instance is set up and restored
            // afterwards. instance is assigned before its dependencies are fetched, so a
            // getInstance call made during that gets this object instead of building a second one.
            OnViewChangedNotifier scopeToken = OnViewChangedNotifier.replaceNotifier(null);
            instance = new DeviceConfigLoader(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(scopeToken);
        }
        return instance;
    }

    private void init() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        settings = SettingsManager.getInstance(context);
        bluetoothMonitor = AppBluetoothManager.getInstance(context);
        retrofitManager = ConfigLoader.getInstance(context);
        xmppService = AppXmppService.getInstance(context);
        initialize();
    }
}
