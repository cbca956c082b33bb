package app.audio.events;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth audio device connected or disconnected.
 */
public class DeviceConnectionEvent {
    public final boolean connected;
    public final BluetoothDevice device;

    public DeviceConnectionEvent(boolean connected, BluetoothDevice device) {
        this.connected = connected;
        this.device = device;
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "DeviceConnectionEvent{" + "connected=" + connected + ", " + "device=" + device + "}";
    }
}
