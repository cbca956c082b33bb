package com.pelberen.sdk.models;

/**
 * How a camera contact streams its video.
 */
public enum CameraType {
    VOIP,
    RTSP
}
