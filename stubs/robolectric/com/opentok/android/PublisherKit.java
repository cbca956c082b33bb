/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.PublisherKit of the OpenTok SDK (native underneath): the
 * publisher of a camera's video to a session (Session.publish). On the tests' class path only, ahead of the
 * library; it holds only the members the app calls. Its renderer's view is a plain view that draws nothing.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;
import java.util.HashMap;
import java.util.Map;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    /** The renderer of the publisher's own video: a plain view, and the styles it is given. */
    static final class ViewRenderer extends BaseVideoRenderer {
        private final View view;
        final Map<String, String> styles = new HashMap<>();

        ViewRenderer(Context context) {
            view = new View(context);
        }

        @Override
        public void setStyle(String key, String value) {
            styles.put(key, value);
        }

        @Override
        public View getView() {
            return view;
        }
    }

    protected Context context;
    protected BaseVideoCapturer capturer;
    protected BaseVideoRenderer renderer;
    protected PublisherListener publisherListener;
    private boolean publishVideo = true;
    Stream stream;

    PublisherKit(Context context, BaseVideoCapturer capturer) {
        this.context = context;
        this.capturer = capturer;
        this.renderer = new ViewRenderer(context);
    }

    public void destroy() {
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public View getView() {
        return renderer.getView();
    }
}
