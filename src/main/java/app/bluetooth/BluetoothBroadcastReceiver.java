/*
 * Receives system Bluetooth broadcasts and turns them into calls on a ConnectionListener2, PTT
 * events on the default event bus, or updates to BluetoothManager2.debugEnabled. onReceive
 * dispatches on the intent action. Headset connection changes and bond changes go to helper
 * methods, while A2DP playing changes and vendor-specific headset TALK events are handled inline.
 * A bonded device is recognised by one fixed name, or by its name being a key in the device config
 * loaded once in the constructor.
 */
package app.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelberen.sdk.common.logging.Logger;

import app.helpers.EventBusRegistry;
import app.intent2.PttEvent;
import app.core2.SoundManager;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("BluetoothBroadcastReceiver");

    private ConnectionListener2 listener;
    /**
     * Loaded once at construction. A name is known when this object holds a JSON object value
     * under that exact name, so later config changes are not seen.
     */
    private JSONObject knownDevices;

    public interface ConnectionListener2 {
        void onBondedChanged(boolean isBonded);
        void onConnectionStateChanged(boolean isConnected, BluetoothDevice device);
    }

    public BluetoothBroadcastReceiver(Context context, ConnectionListener2 connectionListener, SoundManager soundManager) {
        listener = connectionListener;
        knownDevices = BluetoothLeController.loadDeviceConfig(context);
    }

    private void handleConnectionStateChanged(Intent intent) {
        // When the extra is missing, the state defaults to STATE_DISCONNECTED.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        // Only STATE_CONNECTED gives true. Intermediate states such as connecting or disconnecting
        // are logged but still reported to the listener as not connected.
        boolean isConnected = false;
        if (state == BluetoothProfile.STATE_CONNECTED) {
            isConnected = true;
            Logger.logDebug(LOG, "onConnectionStateChanged() - Bluetooth connected");
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            isConnected = false;
            Logger.logDebug(LOG, "onConnectionStateChanged() - Bluetooth disconnected");
        } else {
            Logger.logDebug(LOG, "onConnectionStateChanged() - Bluetooth state: " + state);
        }
        listener.onConnectionStateChanged(isConnected, device);
    }

    private void handleBondStateChanged(Intent intent) {
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

        // Only a change into BOND_BONDED is acted on, so unpairing and bonding in progress are
        // ignored and onBondedChanged is only ever called with true.
        if (state != BluetoothDevice.BOND_BONDED) {
            return;
        }

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }

        Logger.logDebug(LOG, "onBondStateChanged() - " + BluetoothDeviceInfo.describeDevice(device));

        String name = device.getName();
        if (name == null || name.isEmpty()) {
            return;
        }

        // The fixed name is compared case-sensitively. Any other name must be a key in
        // knownDevices.
        boolean isKnownDevice = name.equals("BTR-155Z");
        if (!isKnownDevice) {
            isKnownDevice = knownDevices.optJSONObject(name) != null;
        }

        if (isKnownDevice) {
            Logger.logDebug(LOG, "ACTION_BOND_STATE_CHANGED: Device is bonded: " + name);
            if (listener != null) {
                listener.onBondedChanged(true);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                int a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
                if (a2dpState == BluetoothA2dp.STATE_PLAYING) {
                    Logger.logDebug(LOG, "A2DP start playing");
                    // While playing, the flag is set from BluetoothManager2.isA2dpPlaying() rather
                    // than simply to true. Any state other than STATE_PLAYING clears it.
                    BluetoothManager2.debugEnabled = BluetoothManager2.isA2dpPlaying();
                } else {
                    Logger.logDebug(LOG, "A2DP stop playing");
                    BluetoothManager2.debugEnabled = false;
                }
                break;
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                handleConnectionStateChanged(intent);
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                handleBondStateChanged(intent);
                break;
            case BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT:
                if (intent.getExtras() == null) {
                    Logger.logDebug(LOG, "Empty ACTION_VENDOR_SPECIFIC_HEADSET_EVENT");
                    break;
                }

                Object[] args = (Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);

                // Needs at least a command in args[0] and a value in args[1]; shorter or missing
                // arrays are logged and ignored.
                if (args != null && args.length >= 2) {
                    Object command = args[0];
                    if (command instanceof String && ((String) command).equalsIgnoreCase("TALK")) {
                        Logger.logDebug(LOG, "ACTION_VENDOR_SPECIFIC_HEADSET_EVENT Notifying External PTT event");

                        // args[1] is unboxed as an int: {"TALK", 1} posts pressed and {"TALK", 0}
                        // posts released. A second arg that is not an Integer throws
                        // ClassCastException.
                        boolean isPressed = ((int) args[1]) != 0;
                        EventBusRegistry.getDefaultBus().post(new PttEvent(isPressed));
                    } else {
                        Logger.logDebug(LOG, "Ignorin ACTION_VENDOR_SPECIFIC_HEADSET_EVENT, Extra args are not for TALK");
                    }
                } else {
                    Logger.logDebug(LOG, "Invalid EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                }
                break;
        }
    }
}
