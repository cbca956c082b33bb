/*
 * Connects over GATT to bonded Bluetooth LE devices whose names appear in a JSON list read from a
 * raw resource. It turns notifications from each device's configured button characteristic into
 * PTT pressed/released events on the event bus. connect() gathers the matching bonded devices and
 * tries them one at a time. Each attempt arms a 10-second timeout that moves on to the next
 * device, and STATE_CONNECTED cancels it. After service discovery, notification descriptors are
 * written one at a time through a queue. The constructor needs an Application context; with any
 * other context nothing is initialized and connect/disconnect return early.
 */
package app.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.helpers.EventBusRegistry;
import app.intent2.PttEvent;

import com.pelberen.sdk.R;
import com.pelberen.sdk.common.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class BluetoothLeController {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger("BluetoothLEController");

    private Context context;
    private boolean initialized;
    private BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback;

    /**
     * Last button state seen, kept so that losing the link while pressed can still produce a
     * release event.
     */
    private boolean pttPressed;
    /**
     * Set on STATE_CONNECTED and cleared on STATE_DISCONNECTED; a release is only synthesized if
     * the link had actually been up.
     */
    private boolean connected;

    /**
     * Told through onCancel once every pending device has been tried without a connection
     * cancelling the timeout chain.
     */
    private CancelCallback listener;

    /**
     * Raw list holding BluetoothDevice objects from the bonded set, walked in order by
     * nextDeviceIndex and cast back on read.
     */
    private List pendingDevices = new ArrayList();

    /**
     * Descriptor writes waiting to be issued; GATT accepts one pending operation at a time.
     */
    private final List<BluetoothGattDescriptor> descriptorQueue = new ArrayList<BluetoothGattDescriptor>();

    /**
     * Writes the head without removing it; onDescriptorWrite removes the head when that write
     * completes and calls this again, so the chain stops once the queue is empty.
     */
    private void writeNextDescriptor(BluetoothGatt gatt) {
        if (!descriptorQueue.isEmpty()) {
            gatt.writeDescriptor(descriptorQueue.get(0));
        }
    }


    /**
     * A device qualifies only if it is LE-only, has a name, and that name is a key in
     * deviceConfig. If deviceConfig is null, the lookup throws, the exception is logged, and the
     * result is false.
     */
    private boolean isKnownDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) return false;

        if (bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) return false;

        String deviceName = bluetoothDevice.getName();
        if (deviceName == null) return false;

        try {
            if (deviceConfig.optJSONObject(deviceName) != null) return true;
        } catch (Exception e) {
            Logger.logDebug(log, "Error opt device fron json list: " + e.getMessage());
        }

        return false;
    }

    /**
     * The index and list are reset before the adapter and permission checks. With no adapter, or
     * without BLUETOOTH_CONNECT on Android 12+, the list stays empty and the next
     * tryConnectNextDevice goes straight to onCancel.
     */
    private void loadBondedDevices() {
        Logger.logDebug(log, "initBondedBluetoothLeDevice");
        nextDeviceIndex = 0;
        pendingDevices.clear();


        if (BluetoothAdapter.getDefaultAdapter() == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            return;

        for (BluetoothDevice bluetoothDevice : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (isKnownDevice(bluetoothDevice)) {
                Logger.logDebug(log, "Found bonded bluetooth le device: " + bluetoothDevice.getName());
                pendingDevices.add(bluetoothDevice);
            }
        }

    }

    /**
     * Errors from close are ignored and the field is always cleared, so a later connect starts
     * from a null gatt.
     */
    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception e) {
            }
        }
        gatt = null;
    }

    /**
     * Any previous GATT is closed first, so only one connection object is held. autoConnect is
     * true, so the stack waits for the device to appear rather than failing at once.
     */
    private void connectDevice(BluetoothDevice bluetoothDevice) {

        if (bluetoothDevice == null) {
            return;
        }
        closeGatt();
        Logger.logDebug(log, "connectBluetoothDevice: connecting " +bluetoothDevice.getName());

        gatt = bluetoothDevice.connectGatt(context, true, gattCallback,BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Index of the next entry in pendingDevices to try; it only grows until loadBondedDevices
     * resets it to 0.
     */
    private int nextDeviceIndex = 0;
    private final long connectTimeoutMs = 10000;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires when a device has not reached STATE_CONNECTED within connectTimeoutMs; the next
     * connectDevice closes the stalled GATT before trying the following device.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            tryConnectNextDevice();
        }
    };

    /**
     * Keys read from a device's entry in deviceConfig: service UUID, characteristic UUID and an
     * optional descriptor UUID.
     */
    private final String buttonServiceKey = "buttonService";
    private final String buttonCharacteristicKey = "buttonCharacteristic";
    private final String buttonDescriptorKey = "buttonDescriptor";

    /**
     * For a non-Application context the constructor returns before storing anything, leaving
     * initialized false and listener null.
     */
    public BluetoothLeController(Context context, CancelCallback listener) {
        if (!(context instanceof Application)) {
            return;
        }

        this.listener = listener;
        this.context = context;
        initialize();
    }

    private void initialize() {


        // One callback object serves every connection this controller opens, so the descriptor
        // queue and PTT flags are shared across devices.
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                try {
                    // The config entry is looked up by the device name again. A missing service or
                    // characteristic key yields an empty string, which UUID.fromString rejects;
                    // the exception is caught and logged below.
                    JSONObject jDeviceConfig = deviceConfig.optJSONObject(gatt.getDevice().getName());
                    if (jDeviceConfig == null) {
                        return;
                    }

                    BluetoothGattService btService = gatt.getService(UUID.fromString(jDeviceConfig.optString(buttonServiceKey, "")));
                    if (btService == null) {
                        return;
                    }
                    BluetoothGattCharacteristic btCharacteristic = btService.getCharacteristic(UUID.fromString(jDeviceConfig.optString(buttonCharacteristicKey, "")));

                    if (btCharacteristic == null) {
                        return;
                    }
                    // This enables delivery on the phone side; the descriptor write below is what
                    // asks the device to send notifications.
                    gatt.setCharacteristicNotification(btCharacteristic, true);
                    String buttonDescriptor = jDeviceConfig.optString(buttonDescriptorKey, "");

                    // With no descriptor configured, every descriptor of the characteristic is set
                    // to enable notifications and queued. For example, with two descriptors the
                    // first is written now and the second after the first onDescriptorWrite.
                    if (buttonDescriptor.isEmpty()) {
                        descriptorQueue.clear();
                        for (BluetoothGattDescriptor descriptor : btCharacteristic.getDescriptors()) {
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                descriptorQueue.add(descriptor);
                            }
                        }
                        writeNextDescriptor(gatt);
                    } else {
                        // A configured descriptor is written directly, bypassing the queue.
                        BluetoothGattDescriptor descriptor = btCharacteristic.getDescriptor(UUID.fromString(buttonDescriptor));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }

                } catch (Exception e) {
                    Logger.logError(log, "onServicesDiscovered error: " + e.getMessage());
                }

            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Also runs after the direct write; then the queue is empty, so nothing is removed
                // and nothing further is written.
                if (!descriptorQueue.isEmpty()) {
                    descriptorQueue.remove(0);
                }
                writeNextDescriptor(gatt);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Logger.logDebug(log, "onConnectionStateChange: Status: " + status);

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Logger.logDebug(log, "onConnectionStateChange: state: STATE_CONNECTED");
                        // Cancelling the timeout stops the device loop at this device;
                        // nextDeviceIndex is left past it.
                        handler.removeCallbacks(timeoutRunnable);
                        gatt.discoverServices();
                        connected = true;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Logger.logDebug(log, "onConnectionStateChange: state: STATE_DISCONNECTED");
                        // If the link drops while the button is held, a release is posted so
                        // listeners do not stay in the pressed state.
                        if ((connected) && (pttPressed)) {
                            Logger.logDebug(log, "Sending: PTT released");
                            pttPressed = false;
                            EventBusRegistry.getDefaultBus().post(new PttEvent(Boolean.FALSE));
                        }
                        connected = false;

                        break;
                    default:
                        Logger.logDebug(log, "onConnectionStateChange: state: STATE_NOT_AVAILABLE");
                        break;
                }

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Only the first byte is read: 1 means pressed, and any other value is treated as
                // released.
                if (characteristic.getValue()[0] == 1) {
                    Logger.logDebug(log, "onCharacteristicChanged: PTT pressed");
                    pttPressed = true;
                    EventBusRegistry.getDefaultBus().post(new PttEvent(Boolean.TRUE));
                } else {
                    Logger.logDebug(log, "onCharacteristicChanged: PTT released");
                    pttPressed = false;
                    EventBusRegistry.getDefaultBus().post(new PttEvent(Boolean.FALSE));
                }


            }
        };

        // init the reference json
        deviceConfig = loadDeviceConfig(context);

        initialized = true;
    }

    /**
     * Each call takes the device at nextDeviceIndex, advances the index and re-arms the timeout.
     * With two devices, A is tried at index 0 and B after 10 s at index 1. After another 10 s the
     * index is 2, which is at least the size of 2, so onCancel runs.
     */
    private void tryConnectNextDevice() {
        Logger.logDebug(log, "tryToConnectToNextBluetoothLeDevice");
        if (nextDeviceIndex >= pendingDevices.size()) {
            Logger.logDebug(log, "Tried to connect to all devices in list");
            listener.onCancel();
            return;
        }

        BluetoothDevice bluetoothDevice = (BluetoothDevice) pendingDevices.get(nextDeviceIndex);
        Logger.logDebug(log, "Trying to connect to " + bluetoothDevice.getName());
        connectDevice(bluetoothDevice);
        nextDeviceIndex++;

        handler.postDelayed(timeoutRunnable, connectTimeoutMs);
    }

    /**
     * The pending timeout is removed before the list is rebuilt, so an earlier chain cannot keep
     * stepping through the new list.
     */
    public void connect() {
        Logger.logDebug(log, "connect");
        if (!initialized) {
            Logger.logDebug(log, "Can't connect, not initialized");
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        loadBondedDevices();
        tryConnectNextDevice();
    }

    public void disconnect() {

        Logger.logDebug(log, "disconnect");
        if (!initialized) {
            Logger.logDebug(log, "Can't disconnect, not initialized");
            return;
        }

        handler.removeCallbacks(timeoutRunnable);
        closeGatt();
    }


    /**
     * The "bluetoothLeList" object keyed by device name, or null if the resource could not be
     * read, parsed or lacks that key.
     */
    private JSONObject deviceConfig;

    /**
     * Lines are concatenated without their line breaks. A read error leaves whatever text was read
     * so far, and a parse failure returns null instead of throwing.
     */
    public static JSONObject loadDeviceConfig(Context context) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.bluetooth_devices);
        Writer writer = new StringWriter();

        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            Logger.logError(log, "Error reading json file: " + e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch(Exception e) {
                Logger.logError(log, "Error closing input stream: " + e.getMessage());
            }
        }

        try {
            JSONObject jsonObject = new JSONObject(writer.toString());
            return jsonObject.optJSONObject("bluetoothLeList");
        } catch (Exception e) {
            Logger.logError(log, "Error parsing json file: " + e.getMessage());
        }
        return null;
    }


}
