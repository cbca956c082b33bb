/*
 * Package-private callback with no arguments and no result, invoked through onDone.
 */
package app.bluetooth;

interface DoneCallback {
    void onDone();
}
