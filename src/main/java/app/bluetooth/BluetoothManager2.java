/*
 * Coordinates three Bluetooth channels: a headset controller, the LE button controller and an
 * RFCOMM server controller. It reacts to system Bluetooth broadcasts to keep them running. context
 * and config must be set before initialize(), and initialize() must run before start() or stop(),
 * because it creates the controllers and receivers those methods use. Adapter broadcasts stop all
 * three on STATE_OFF, restart them on STATE_ON and post power events while the adapter is turning
 * on or off. It also tracks the last connected headset device and keeps a static A2DP proxy for
 * playback queries.
 */
package app.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.core2.SoundManager;
import app.events.AdapterPowerEvent;
import app.audio.events.DeviceConnectionEvent;
import app.helpers.EventBusRegistry;

import com.pelberen.sdk.common.logging.Logger;

import org.slf4j.LoggerFactory;

public class BluetoothManager2 implements CancelCallback, DoneCallback {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger("BluetoothManager");

    public static boolean debugEnabled = false;

    /**
     * Package-private so the subclass can fill them in its loadConfig; config is handed to the
     * BluetoothBroadcastReceiver created in initialize.
     */
    Context context;
    SoundManager config;

    private Bluetooth3DeviceController headsetController;
    /**
     * When true, the next STATE_OFF switches the adapter back on and clears the flag, so the
     * re-enable happens once.
     */
    private boolean adapterEnableRequested = false;
    private BluetoothLeController leController;
    /**
     * Device most recently reported connected by connectionMonitor; isHeadsetActive checks its
     * class code.
     */
    private BluetoothDevice connectedDevice;
    private BluetoothBroadcastReceiver connectionMonitor;
    private BroadcastReceiver stateReceiver;
    private BluetoothServerController serverController;

    /**
     * connectionMonitor gets headset connection, bond, vendor-specific headset and A2DP playing
     * events, and stateReceiver gets adapter power and ACL-connect events. Both must be created by
     * initialize() first.
     */
    private void registerReceivers() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // The vendor-specific headset event is matched only with the category made from the
        // platform prefix, a dot and this id.
        String HEADSET_COMPANY_ID = "85";

        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY
                + "." + HEADSET_COMPANY_ID);

        filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);

        // Register the receiver
        context.registerReceiver(connectionMonitor, filter);


        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        context.registerReceiver(stateReceiver, stateFilter);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so stop() must follow a start().
     */
    private void unregisterReceivers() {
        context.unregisterReceiver(connectionMonitor);
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * Static, so it is shared by all instances; onServiceConnected sets it for A2DP and
     * onServiceDisconnected clears it.
     */
    private static BluetoothA2dp a2dpProfile = null;
    /**
     * Returns false until the proxy arrives, and true as soon as any connected A2DP device reports
     * playing.
     */
    public static boolean isA2dpPlaying() {
        if(a2dpProfile == null)
            return false;

        for(BluetoothDevice bluetoothDevice : a2dpProfile.getConnectedDevices()) {
            if(a2dpProfile.isA2dpPlaying(bluetoothDevice))
                return true;
        }

        return false;
    }

    /**
     * Called by the LE controller after every bonded LE device has been tried; it only logs, so no
     * retry follows.
     */
    @Override
    public void onCancel() {
        Logger.logDebug(log, "onFailedToConnectToAllBluetoothLeDevices");
    }

    @Override
    public void onDone() {

    }

    /**
     * The receivers are registered before the controllers start, so adapter and connection changes
     * during startup still reach this class.
     */
    public void start() {
        registerReceivers();

        headsetController.start();
        leController.connect();
        serverController.restart();
    }

    public void stop() {
        unregisterReceivers();
        headsetController.disconnect();
        leController.disconnect();
        serverController.stop();
    }

    /**
     * The server controller starts listening in its own constructor, so the RFCOMM socket is open
     * after initialize even before start().
     */
    synchronized public void initialize() {

        Logger.logDebug(log, "initialize");
        connectedDevice = null;
        leController = new BluetoothLeController(context, this);
        headsetController = new Bluetooth3DeviceController(context, this);

        serverController = new BluetoothServerController(context);

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                if (data == null || data.getAction() == null) {
                    return;
                }
                if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(data.getAction())) {
                    // A missing extra defaults to ERROR, which falls through to default and does
                    // nothing.
                    switch (data.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.logDebug(log, "STATE_OFF");
                            headsetController.disconnect();
                            leController.disconnect();
                            serverController.stop();
                            if (adapterEnableRequested) {
                                if (BluetoothAdapter.getDefaultAdapter() != null) {
                                    BluetoothAdapter.getDefaultAdapter().enable();
                                    adapterEnableRequested = false;
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Logger.logDebug(log, "STATE_ON");
                            headsetController.start();
                            leController.connect();
                            serverController.restart();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.logDebug(log, "STATE_TURNING_ON");
                            EventBusRegistry.getDefaultBus().post(new AdapterPowerEvent(true));

                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.logDebug(log, "STATE_TURNING_OFF");
                            EventBusRegistry.getDefaultBus().post(new AdapterPowerEvent(false));

                            break;
                        default:
                            break;
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(data.getAction())) {
                    Logger.logDebug(log, "STATE_ON");

                    headsetController.start();
                }
            }
        };


        connectionMonitor = new BluetoothBroadcastReceiver(context, new BluetoothBroadcastReceiver.ConnectionListener2() {
            @Override
            public void onConnectionStateChanged(boolean isConnected, BluetoothDevice bluetoothDevice) {
                Logger.logDebug(log, "onDeviceConnectionStateChanged: isConnected " + isConnected + " bluetoothDevice name " + bluetoothDevice.getName());

                // On connect the device is remembered and the headset and server controllers are
                // restarted. On disconnect the tracked device is cleared only when the addresses
                // match, so losing a second device keeps the first. The event is posted in both
                // cases.
                if (isConnected) {
                    connectedDevice = bluetoothDevice;
                    headsetController.start();
                    serverController.restart();
                } else {
                    if (connectedDevice != null && TextUtils.equals(connectedDevice.getAddress(), bluetoothDevice.getAddress())) {
                        connectedDevice = null;
                    }
                }

                EventBusRegistry.getDefaultBus().post(new DeviceConnectionEvent(isConnected, bluetoothDevice));

            }
            @Override
            public void onBondedChanged(boolean isBonded) {
                Logger.logDebug(log, "onNewBluetoothDevice isConnected " + isBonded);
                // A new bond reloads the bonded LE list through connect(), so a newly paired
                // button is included.
                if (isBonded) {
                    headsetController.start();
                    leController.connect();
                }
            }
        }, config);

        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Logger.logDebug(log, "onServiceConnected profile: " + profile);
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) proxy;
                    // Playback is only queried here on Android 12+ with BLUETOOTH_CONNECT granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        Logger.logDebug(log, "isA2dpActive " + isA2dpPlaying());
                    }
                }
            }
            public void onServiceDisconnected(int profile) {
                Logger.logDebug(log, "onServiceDisconnected profile: " + profile +"isA2dpActive " + isA2dpPlaying());
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = null;
                }
            }
        };

        // getProfileProxy delivers the proxy later through onServiceConnected, so isA2dpPlaying
        // returns false until then.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null) {
            adapter.getProfileProxy(context,
                    profileListener, BluetoothProfile.A2DP);
        }
    }

    /**
     * Returns false without BLUETOOTH_CONNECT on Android 12+ or with the adapter off; otherwise
     * reports whether the headset profile is connected to any device.
     */
    public boolean isHeadsetConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean retVal = false;
        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            retVal = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        }

        return retVal;
    }


    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean retVal = false;
        if ((bluetoothAdapter != null)) {
            retVal = bluetoothAdapter.isEnabled();
        }

        return retVal;
    }




    /**
     * Same as isHeadsetConnected, but it also returns false when the tracked device has an
     * excluded class code. With no tracked device, only the profile state decides.
     */
    public boolean isHeadsetActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean retVal = false;
        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {

            if (isExcludedDevice(connectedDevice)) {
                return false;
            }

            retVal = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        }

        return retVal;
    }
    /**
     * A null device is never excluded; otherwise the class code from BluetoothDeviceInfo is
     * compared with three fixed values.
     */
    public boolean isExcludedDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) return false;

        int deviceClassCode = BluetoothDeviceInfo.getDeviceClassCode(bluetoothDevice);

        // device class codes that are not treated as an active headset
        return ((deviceClassCode == 1032) ||
                (deviceClassCode == 1056) ||
                (deviceClassCode == 1028));
    }



}
