/* STAND-IN, NOT THE REAL LIBRARY: org.webrtc.AudioSource (see MediaSource); made by the stand-in factory. */
package org.webrtc;

public class AudioSource extends MediaSource {
}
