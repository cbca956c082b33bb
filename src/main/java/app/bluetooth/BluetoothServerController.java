/*
 * Opens an RFCOMM server socket under a fixed service record and accepts one client on a
 * background thread. It reads text messages that start with ET=100, ET=102 or ET=103. Each one
 * gets a matching EA reply, and 102 and 103 also post PTT pressed and released events. The running
 * flag is shared between callers and the accept thread: startServer sets it after launching the
 * thread, the read loop exits when it is false, and stop clears it and closes the server socket.
 * The constructor starts listening at once.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.helpers.EventBusRegistry;
import app.intent2.PttEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothServerController {

    private BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;

    private Context context;
    /**
     * If startServer is called while this is true, it only clears the flag and returns without
     * listening; restart avoids this by calling stop first.
     */
    private boolean running = false;

    public BluetoothServerController(Context context) {
        this.context = context;
        startServer();
    }

    private void startServer() {
        if (running) {
            running = false;
            return;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (BluetoothAdapter.getDefaultAdapter() == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            return;
        // If listening fails, the error is logged, serverSocket is cleared and no accept thread starts.
        BluetoothServerSocket temp = null;
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            temp = adapter.listenUsingRfcommWithServiceRecord("KodiakPoCApplication", uuid);
        } catch (IOException e) {
            Log.e("BluetoothServerSocketController", "listen failed", e);
            serverSocket = null;
            return;
        }
        serverSocket = temp;
        // accept() blocks until a client connects, so the loop runs on its own thread rather than
        // the caller's.
        new Thread() {
            @Override
            public void run() {
                acceptLoop();
            }
        }.start();
        running = true;
    }

    /**
     * A local copy of serverSocket is used, so a later restart that replaces the field does not
     * change which socket this thread closes. Only one client is served; when the loop ends both
     * sockets are closed, and another client needs a restart.
     */
    private void acceptLoop() {
        BluetoothSocket socket = null;
        BluetoothServerSocket listener = serverSocket;
        try {
            if (listener == null) {
                return;
            }
            socket = listener.accept();
            InputStream inputStream = socket.getInputStream();


            byte[] buffer = new byte[1024];
            int bytes;

            while (running) {
                bytes = inputStream.read(buffer);

                // End of stream or the adapter turning off ends the session.
                if (bytes == -1 || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    break;
                }

                // Each read is treated as one whole message and decoded with the default charset;
                // only the prefix is compared, and unknown prefixes get no reply.
                String received = new String(buffer, 0, bytes);
                if (received.startsWith("ET=100")) {
                    Log.d("BluetoothServerSocketController", "received initial msg ");
                    socket.getOutputStream().write("EA=100;VI=2;SI=1;AT=3;SC=0;".getBytes());
                    socket.getOutputStream().flush();
                } else if (received.startsWith("ET=102")) {

                    EventBusRegistry.getDefaultBus().post(new PttEvent(Boolean.TRUE));

                    Log.d("BluetoothServerSocketController", "PTT DOWN");
                    socket.getOutputStream().write("EA=102;VI=2;SI=1;SC=0;".getBytes());
                    socket.getOutputStream().flush();
                } else if (received.startsWith("ET=103")) {
                    EventBusRegistry.getDefaultBus().post(new PttEvent(Boolean.FALSE));

                    Log.d("BluetoothServerSocketController", "PTT UP");
                    socket.getOutputStream().write("EA=103;VI=2;SI=1;SC=0;".getBytes());
                    socket.getOutputStream().flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }

                if (listener != null) {
                    listener.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void restart() {
        stop();

        startServer();
        Log.d("BluetoothServerSocketController", "connect");
    }

    /**
     * Closing the server socket makes a blocked accept throw IOException, ending that thread. An
     * already accepted client socket stays open until the loop sees running as false after its
     * next read.
     */
    public void stop() {
        Log.d("BluetoothServerSocketController", "disconnect");
        running = false;
        try {

            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
