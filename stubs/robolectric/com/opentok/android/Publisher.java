/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.Publisher of the OpenTok SDK (native underneath), built with
 * the app's own capturer. On the tests' class path only, ahead of the library; it holds only the members the app
 * calls.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, capturer);
        }
    }

    Publisher(Context context, BaseVideoCapturer capturer) {
        super(context, capturer);
    }
}
