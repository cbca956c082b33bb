/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc;

public final class VideoStreamWebRtc {
}
