/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.Session of com.opentok.android:opentok-android-sdk, a layer
 * over the native opentok-android-sdk-v3, which no registry here serves; the media connection to the video
 * platform's servers is not rebuilt. On the tests' class path only, ahead of the library; it holds only the members
 * the app calls. It sends nothing: connect reports onConnected with a connection, publish starts the publisher's
 * capturer and reports onStreamCreated, unpublish reports onStreamDestroyed, each on the main thread as the SDK
 * reports them; disconnect drops the connection.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);
        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    protected String apiKey;
    protected String sessionId;
    protected SessionListener sessionListener;
    protected ConnectionListener connectionListener;
    protected volatile Connection connection;

    public Session(Context context, String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void connect(String token) {
        main.post(() -> {
            connection = new Connection();
            if (sessionListener != null) sessionListener.onConnected(this);
        });
    }

    public void disconnect() {
        connection = null;
    }

    public void publish(PublisherKit publisher) {
        main.post(() -> {
            publisher.capturer.init();
            publisher.capturer.startCapture();
            publisher.stream = new Stream();
            if (publisher.publisherListener != null) publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
        });
    }

    public void unpublish(PublisherKit publisher) {
        Stream stream = publisher.stream;
        publisher.stream = null;
        main.post(() -> {
            if (stream != null && publisher.publisherListener != null) publisher.publisherListener.onStreamDestroyed(publisher, stream);
        });
    }
}
