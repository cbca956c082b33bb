/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.BaseVideoRenderer of the OpenTok SDK, whose renderer draws the
 * video with OpenGL (native). On the tests' class path only, ahead of the library; it holds only the members the
 * app calls.
 */
package com.opentok.android;

import android.view.View;

public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    public abstract void setStyle(String key, String value);

    public abstract View getView();
}
