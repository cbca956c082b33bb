/*
 * Turns the class an Android BluetoothDevice reports into readable text and numbers.
 * describeDevice joins the name, the full class code, the major-class label from getMajorClassName
 * and the code's low byte, while getDeviceClassCode returns the raw code alone. A device with no
 * class yields "unknown!", -1 or null instead of failing.
 */
package app.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo {
    public static String describeDevice(BluetoothDevice remoteDevice) {
        BluetoothClass btClass = remoteDevice.getBluetoothClass();
        String majorDeviceClassString = getMajorClassName(btClass != null ? btClass.getMajorDeviceClass() : -1);
        // Masking with 0xff keeps only the low eight bits of the class code, so a code of 0x0404
        // gives 4 here.
        int minorDeviceClass = btClass != null ? btClass.getDeviceClass() & 0xff : -1;

        // String concatenation prints a missing class code and a null btClass as "null", and a
        // device without a name shows "null" too.
        return "Device " + remoteDevice.getName() + ": Class " + (btClass != null
                ? btClass.getDeviceClass()
                : null) + ", Major Class " + majorDeviceClassString + ", Minor Class " + minorDeviceClass + ", toString  " + btClass;
    }

    public static String getMajorClassName(int majorClassInt) {
        String majorClass;
        switch (majorClassInt) {
            case BluetoothClass.Device.Major.WEARABLE:
                majorClass = "WEARABLE";
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                majorClass = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                majorClass = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                majorClass = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                majorClass = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                majorClass = "MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                majorClass = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                majorClass = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                majorClass = "PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                majorClass = "TOY";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                majorClass = "UNCATEGORIZED";
                break;
            default:
                // Reached by any value that matches no major constant, including the -1 that
                // describeDevice passes when the device has no class.
                majorClass = "unknown!";
        }
        return majorClass;
    }

    public static int getDeviceClassCode(BluetoothDevice device) {
        // describeDevice needs a non-null device, but here a null device and a missing class both
        // return -1.
        BluetoothClass btClass = device != null ? device.getBluetoothClass() : null;
        return btClass != null ? btClass.getDeviceClass() : -1;
    }
}
