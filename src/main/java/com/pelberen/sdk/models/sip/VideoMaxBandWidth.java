package com.pelberen.sdk.models.sip;

/**
 * Upper limit of the video bitrate, in kbps.
 */
public enum VideoMaxBandWidth {
    kbps256(256),
    kbps512(512),
    kbps1024(1024),
    kbps1920(1920);

    private final int value;

    VideoMaxBandWidth(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static VideoMaxBandWidth fromValue(int value) {
        for (VideoMaxBandWidth item : VideoMaxBandWidth.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
