/*
 * Finds paired Bluetooth devices whose names match a fixed set and tries them one at a time over
 * an RFCOMM socket until one connects. It then turns the bytes that device sends into
 * push-to-talk, SOS and channel events on the default event bus. start() rebuilds the device list
 * and calls tryNextDevice(), which opens a socket and starts a thread that blocks in connect() and
 * then loops reading. tryNextDevice() also schedules connectRetryTask on the main looper so the
 * next device is tried after retryDelayMs. A successful connect cancels that retry, and running
 * out of devices calls the DoneCallback. disconnect() closes the streams and socket, clears the
 * shared fields and ends the read loop by clearing running.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.receivers.events.ExternalChannelChangedEvent;

import app.helpers.EventBusRegistry;
import app.intent2.PttEvent;
import emergency.SosEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

public class Bluetooth3DeviceController {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("Bluetooth3DeviceController");

    private final long connectTimeoutMs = 20000L;
    private final long retryDelayMs = 10000L;

    /**
     * Bound to the main looper, so connectRetryTask, and with it every tryNextDevice call after
     * the first, runs on the UI thread, while connect and reads run on listenThread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable connectRetryTask = new Runnable() {
        @Override
        public void run() {
            tryNextDevice();
        }
    };

    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private byte[] readBuffer = new byte[1024];
    int lastReadLength = 0;
    private Thread listenThread;
    private DoneCallback listener;
    /**
     * Raw list holding only the BluetoothDevice entries added by addBondedDevices. deviceIndex
     * points at the next one to try, so with three matches indices 0, 1 and 2 are tried and index
     * 3 ends the search.
     */
    private List devices = new ArrayList();
    private int deviceIndex = 0;
    private boolean receiving;
    private final Context context;
    /**
     * Volatile because disconnect() clears it from another thread to end the while loop in
     * listenThread.
     */
    private volatile boolean running;

    public Bluetooth3DeviceController(Context context, DoneCallback listener) {
        this.listener = listener;
        this.context = context;
    }

    // Maps the button codes sent by the device to events
    private void handleCommand(String command) {
        // The whole chunk returned by one socket read must equal a case string exactly, since a
        // string switch compares with equals. Split, joined or padded text, including a trailing
        // line break, matches nothing and posts no event.
        switch (command) {
            case "+PTT=P":
                EventBusRegistry.getDefaultBus().post(new PttEvent(true));
                break;
            case "+PTT=R":
                EventBusRegistry.getDefaultBus().post(new PttEvent(false));
                break;
            case "SOS=R":
                EventBusRegistry.getDefaultBus().post(new SosEvent());
                break;
            case "CH_UP=R":
                EventBusRegistry.getDefaultBus().post(new ExternalChannelChangedEvent(
                        ExternalChannelChangedEvent.Direction.PREV, false));
                break;
            case "CH_DOWN=R":
                EventBusRegistry.getDefaultBus().post(new ExternalChannelChangedEvent(
                        ExternalChannelChangedEvent.Direction.NEXT, false));
                break;
        }
    }
    
    /**
     * Runs on listenThread and blocks in socket.connect() until it succeeds or throws. It returns
     * true only when this call made the connection and fetched both streams, and false if the
     * socket was already connected or any step threw; on false the read loop is never entered.
     */
    private boolean connectSocket() {
        try {
            if (socket.isConnected()) {
                return false;
            }

            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            Logger.logDebug(LOG, "Bluetooth3DeviceController connectBluetooth success");

            return true;
        } catch (Exception e) {
            Logger.logError(LOG, "Bluetooth3DeviceController connectBluetooth error: " + e.getMessage());
            return false;
        }
    }

    private void connectToDevice(BluetoothDevice device) {
        try {
            // Closing the socket left by the previous attempt makes a connect() still blocked on
            // the old thread throw, so that thread returns false and ends instead of staying open
            // beside the new one.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger.logError(LOG, "connectBluetoothDevice close error: " + e.getMessage());
                }
            }
            // The fixed UUID is the well-known Serial Port Profile id. The socket is only created
            // here; connecting happens on the new thread, so the caller, often the main thread,
            // does not block.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            startReadThread();
        } catch (Exception e) {
            Logger.logError(LOG, "connectBluetoothDevice error: " + e.getMessage());
        }
    }

    private void addBondedDevices() {
        Logger.logDebug(LOG, "initBondedBluetooth3Device()");

        // Resetting the index and list first means each start() scans the bonded set afresh from
        // the first match. If the method returns early with no adapter or no bonded devices, the
        // list is empty and tryNextDevice calls onDone at once.
        deviceIndex = 0;
        devices.clear();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices == null || pairedDevices.isEmpty()) {
            return;
        }

        Iterator<BluetoothDevice> it = pairedDevices.iterator();
        while (it.hasNext()) {
            BluetoothDevice device = it.next();
            if (device == null) continue;
            String deviceName = device.getName();
            // Matching is by name only, so devices without a readable name are skipped.
            if (deviceName == null) continue;

            Logger.logDebug(LOG, "initBondedBluetooth3Device() - " + BluetoothDeviceInfo
                    .describeDevice(device));

            // A device qualifies by either of two exact names compared without case, or by an
            // upper-cased name starting with BT_RSM_PTT; for example, "bt_rsm_ptt_02" matches
            // through the prefix rule.
            boolean isBoundedDevice = (deviceName.equalsIgnoreCase("BTR-155Z"))
                    || (deviceName.equalsIgnoreCase("PhoPTT_Roger Cov"))
                    || (deviceName.toUpperCase().startsWith("BT_RSM_PTT"));

            if (isBoundedDevice) {
                Logger.logDebug(LOG, "Found bonded bluetooth 3 device: " + deviceName);
                devices.add(device);
            }
        }
    }
    
    /**
     * Called repeatedly by the read loop. Each call does one blocking read of up to 1024 bytes and
     * handles it before returning.
     */
    private void readMessages() {
        try {
            if (socket == null || (socket != null && !socket.isConnected())) {
                return;
            }

            receiving = true;
            // The message format is chosen from the name of the connected device.
            BluetoothDevice device = socket.getRemoteDevice();
            String deviceName = device.getName();
            String extractDeviceName= deviceName.toUpperCase();
            // Only names starting with BT_RSM_PTT, in any case, take the text command path; every
            // other device gets the fixed-offset byte check. A null name throws here, and the
            // outer catch disconnects.
            boolean BT_RSM_PTT = extractDeviceName.startsWith("BT_RSM_PTT");

            if (!BT_RSM_PTT) {
                lastReadLength = inputStream.read(readBuffer);
                // For these devices, byte 5 equal to 'P' means pressed, and any other value means
                // released. Reads shorter than six bytes are ignored.
                if (lastReadLength > 5) {
                    boolean isPressed = (readBuffer[5] == 'P');
                    Logger.logDebug(LOG, "Bluetooth3DeviceController readBluetoothMessages isPressed = " + isPressed);
                    EventBusRegistry.getDefaultBus().post(new PttEvent(isPressed));
                }
            }
            else {
                try {
                    lastReadLength = inputStream.read(readBuffer);
                    // Decodes only the lastReadLength bytes just read, using the platform default
                    // charset. At end of stream read returns -1, this constructor throws an index
                    // exception, and the outer catch disconnects.
                    final String readMessage = new String(readBuffer, 0, lastReadLength);

                    Logger.logDebug(LOG, "Bluetooth3DeviceController readBluetoothMessages readMessage = " + readMessage);

                    // Ensure message is handled on the UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleCommand(readMessage);
                        }
                    });
                } catch (IOException e) {
                    Logger.logError(LOG, "Bluetooth3DeviceController IOException error: " + e.getMessage());
                    // disconnect also sets running to false, so the loop in listenThread ends
                    // after this call returns.
                    disconnect();
                }
            }
        } catch (Exception e) {
            Logger.logError(LOG, "Bluetooth3DeviceController readBluetoothMessages error: " + e.getMessage());
            disconnect();
        }
    }

    /**
     * Called first from start() and then by connectRetryTask each retryDelayMs. Each call advances
     * deviceIndex by one whatever the outcome, so devices are tried in list order and none twice
     * per start().
     */
    private void tryNextDevice() {
        Logger.logDebug(LOG, "tryToConnectToNextBluetooth3Device");

        if (deviceIndex >= devices.size()) {
            Logger.logDebug(LOG, "Tried to connect to all devices in list");
            // Reached once the list is exhausted, or at once when it is empty. The callback runs
            // on whichever thread made this call.
            listener.onDone();
            return;
        }

        BluetoothDevice device = (BluetoothDevice) devices.get(deviceIndex);
        Logger.logDebug(LOG, "Trying to connect to " + device.getName());

        connectToDevice(device);

        deviceIndex++;

        // Retry next device if no socket connection is made before the timeout
        handler.postDelayed(connectRetryTask, retryDelayMs);
    }


    private void startReadThread() {
        // A new thread is made for each attempt. listenThread only holds the latest one, and
        // disconnect clears the field without joining the thread.
        listenThread = new Thread() {
            public void run() {
                if (connectSocket()) {
                    // Connected, so cancel the pending retry with the next device
                    handler.removeCallbacks(connectRetryTask);

                    running = true;

                    // Loops until disconnect clears running. Reads block, so a stop takes effect
                    // once the current read returns, or once it throws because disconnect closed
                    // the socket.
                    while (running) {
                        readMessages();
                    }
                }
            }
        };
        listenThread.start();
    }   

    /**
     * Calls disconnect first so that any previous connection and pending retry are cleared before
     * the list is rebuilt. On Android 12 and later without BLUETOOTH_CONNECT it returns without
     * scanning and without calling onDone.
     */
    public void start() {
        disconnect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        addBondedDevices();
        tryNextDevice();
    } 

    public void disconnect() {
        Logger.logDebug(LOG, "Bluetooth3DeviceController disconnect");
        // Cancelling the retry first stops a queued tryNextDevice from opening a new socket after
        // this teardown.
        handler.removeCallbacks(connectRetryTask);
        // Each close has its own try block, so one failing close still lets the others run.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            Logger.logError(LOG, "Bluetooth3DeviceController disconnect, inputStream.close error: " + e.getMessage());
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            Logger.logError(LOG, "Bluetooth3DeviceController disconnect, outputStream.close error: " + e.getMessage());
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Logger.logError(LOG, "Bluetooth3DeviceController disconnect, bluetoothSocket.close error: " + e.getMessage());
        }

        receiving = false;
        running = false;
        // With socket set to null, a later readMessages call returns at once and connectToDevice
        // has no old socket to close.
        socket = null;
        listenThread = null;
    }

}
