/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.PeerConnection of io.github.webrtc-sdk:android, whose native
 * side has no JVM build. On the tests' class path only, ahead of the library; it holds only the members the
 * app calls. It sends no packets. createOffer writes an SDP offer for the tracks added (one BUNDLEd
 * section each, the video codecs of the factory's encoder factory, Opus for audio, send-only unless the
 * constraints ask to receive); setLocalDescription takes an offer in the stable state; setRemoteDescription
 * takes an answer to it whose sections match the offer's (same mids, an offered payload type, ICE
 * credentials and a DTLS fingerprint), after which ICE checks the answer's candidates: with a candidate it
 * reports CHECKING then CONNECTED, without one it stays CHECKING. Observers are called on the factory's
 * signaling thread, as the library does.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<List<String>> senderStreams = new ArrayList<>();
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);
    private final String fingerprint = fingerprint();
    private SessionDescription localDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        RtpSender sender = new RtpSender(track);
        synchronized (senders) {
            senders.add(sender);
            senderStreams.add(new ArrayList<>(streamIds));
        }
        return sender;
    }

    public List<RtpSender> getSenders() {
        synchronized (senders) {
            return new ArrayList<>(senders);
        }
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer(constraints)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            if (sdp.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            signalingState = SignalingState.HAVE_LOCAL_OFFER;
            observer.onSignalingChange(signalingState);
            sdpObserver.onSetSuccess();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            String error = signalingState != SignalingState.HAVE_LOCAL_OFFER || sdp.type != SessionDescription.Type.ANSWER
                    ? "Called in wrong state: " + signalingState : mismatch(localDescription.description, sdp.description);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: " + error);
                return;
            }
            signalingState = SignalingState.STABLE;
            observer.onSignalingChange(signalingState);
            sdpObserver.onSetSuccess();
            setIceConnectionState(IceConnectionState.CHECKING);
            if (sdp.description.contains("\na=candidate:")) setIceConnectionState(IceConnectionState.CONNECTED);
        });
    }

    public void close() {
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private String offer(MediaConstraints constraints) {
        boolean receive = false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().startsWith("OfferToReceive") && "true".equals(pair.getValue())) receive = true;
        }
        List<RtpSender> tracks = getSenders();
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (int i = 0; i < tracks.size(); i++) bundle.append(' ').append(i);
        line(sdp, bundle.toString());
        line(sdp, "a=msid-semantic: WMS");
        for (int i = 0; i < tracks.size(); i++) {
            MediaStreamTrack track = tracks.get(i).track();
            boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind());
            List<String> rtpmaps = new ArrayList<>();
            StringBuilder types = new StringBuilder();
            if (video) {
                int payloadType = 96;
                for (VideoCodecInfo codec : factory.encoderFactory.getSupportedCodecs()) {
                    types.append(' ').append(payloadType);
                    rtpmaps.add("a=rtpmap:" + payloadType + " " + codec.name + "/90000");
                    if (!codec.params.isEmpty()) {
                        StringBuilder fmtp = new StringBuilder("a=fmtp:" + payloadType + " ");
                        codec.params.forEach((k, v) -> fmtp.append(fmtp.charAt(fmtp.length() - 1) == ' ' ? "" : ";").append(k).append('=').append(v));
                        rtpmaps.add(fmtp.toString());
                    }
                    payloadType++;
                }
            } else {
                types.append(" 111");
                rtpmaps.add("a=rtpmap:111 opus/48000/2");
                rtpmaps.add("a=fmtp:111 minptime=10;useinbandfec=1");
            }
            line(sdp, "m=" + track.kind() + " 9 UDP/TLS/RTP/SAVPF" + types);
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + iceUfrag);
            line(sdp, "a=ice-pwd:" + icePwd);
            line(sdp, "a=ice-options:trickle");
            line(sdp, "a=fingerprint:sha-256 " + fingerprint);
            line(sdp, "a=setup:actpass");
            line(sdp, "a=mid:" + i);
            line(sdp, receive ? "a=sendrecv" : "a=sendonly");
            synchronized (senders) {
                for (String stream : senderStreams.get(i)) line(sdp, "a=msid:" + stream + " " + track.id());
            }
            line(sdp, "a=rtcp-mux");
            for (String rtpmap : rtpmaps) line(sdp, rtpmap);
            line(sdp, "a=ssrc:" + (RANDOM.nextInt() & 0x7fffffff) + " cname:" + iceUfrag);
        }
        return sdp.toString();
    }

    /** Why [answer] does not answer [offer], or null when it does. */
    private static String mismatch(String offer, String answer) {
        List<List<String>> offered = sections(offer);
        List<List<String>> answered = sections(answer);
        if (answered.size() != offered.size()) return "The order of m-lines in answer doesn't match order in offer.";
        for (int i = 1; i < offered.size(); i++) {
            if (!String.valueOf(attribute(offered.get(i), "a=mid:")).equals(attribute(answered.get(i), "a=mid:"))) {
                return "The order of m-lines in answer doesn't match order in offer.";
            }
            String[] mLine = answered.get(i).get(0).split(" ");
            if (mLine.length < 4 || "0".equals(mLine[1])) continue;
            List<String> offeredTypes = List.of(offered.get(i).get(0).split(" "));
            boolean common = false;
            for (int t = 3; t < mLine.length; t++) common |= offeredTypes.subList(3, offeredTypes.size()).contains(mLine[t]);
            if (!common) return "no codec of the offer in section " + i + ".";
            for (String required : new String[]{"a=ice-ufrag:", "a=ice-pwd:", "a=fingerprint:"}) {
                if (attribute(answered.get(i), required) == null && attribute(answered.get(0), required) == null) {
                    return "Failed to apply the description for m= section with mid='" + attribute(answered.get(i), "a=mid:") + "': " + required + " missing.";
                }
            }
        }
        return null;
    }

    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        sections.add(new ArrayList<>());
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            if (!line.isEmpty()) sections.get(sections.size() - 1).add(line);
        }
        return sections;
    }

    private static String attribute(List<String> section, String prefix) {
        for (String line : section) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return null;
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }

    private static String fingerprint() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 32; i++) s.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        return s.toString();
    }
}
