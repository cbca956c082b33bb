/*
 * Package-private callback with no arguments and no result, invoked through onCancel.
 */
package app.bluetooth;

interface CancelCallback {
    void onCancel();
}
