/*
 * STAND-IN, NOT THE REAL SERVICE: a small replacement for the media server (MediaMTX) that takes the
 * app's live video by WHIP (WebRTC-HTTP ingestion): the app's WhipClient POSTs its SDP offer to
 * <path>/whip with Basic credentials, and takes the SDP answer of the reply.
 *
 *   POST /<path>/whip   Content-Type application/sdp (else 415), Basic credentials (else 401), an SDP
 *        offer (else 400). The answer is built from the offer: for each of its sections the same media
 *        and mid, the first offered codec that the server takes (H.264 with packetization-mode 1, else
 *        VP8, for video; Opus for audio; a section with none is rejected with port 0), receive-only,
 *        new ICE credentials, DTLS role passive, and one host candidate on a UDP port of this server.
 *        Replies 201 with the answer and the session's Location.
 *
 * It sends and receives no media. Every publish is kept in <data>/publishes.jsonl (path, user,
 * session, time, the codecs taken) and the offer with its answer written to <data>/whip.log.
 *
 * Run: stubs/whip-server/run.sh [--port 8889] [--data DIR]; it listens on the loopback address only.
 */
package whipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class WhipServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path data;
    private final DatagramSocket media;

    private WhipServer(Path data, DatagramSocket media) {
        this.data = data;
        this.media = media;
    }

    public static void main(String[] args) throws IOException {
        int port = 8889;
        Path data = Paths.get("whip-data");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = Paths.get(args[++i]); break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        Files.createDirectories(data);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        WhipServer server = new WhipServer(data, new DatagramSocket(new InetSocketAddress(loopback, 0)));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("WHIP stand-in listening on http://" + loopback.getHostAddress() + ":" + port + " (data " + data.toAbsolutePath() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String offer = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String body;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String user = user(ex.getRequestHeaders().getFirst("Authorization"));
        if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/whip")) {
            status = 404;
            body = "not found";
        } else if (!type.startsWith("application/sdp")) {
            status = 415;
            body = "the offer must be application/sdp";
        } else if (user == null) {
            status = 401;
            body = "credentials are missing";
        } else if (!offer.startsWith("v=0") || !offer.contains("\nm=")) {
            status = 400;
            body = "the body is not an SDP offer";
        } else {
            List<String> taken = new ArrayList<>();
            body = answer(offer, taken);
            String session = UUID.randomUUID().toString();
            String stream = path.substring(0, path.length() - "/whip".length());
            ex.getResponseHeaders().add("Location", path + "/" + session);
            ex.getResponseHeaders().add("Content-Type", "application/sdp");
            status = 201;
            append("publishes.jsonl", "{\"Path\": \"" + stream + "\", \"User\": \"" + user + "\", \"Session\": \"" + session
                    + "\", \"Time\": \"" + Instant.now() + "\", \"Media\": \"" + String.join(", ", taken) + "\"}\n");
            append("whip.log", "offer for " + stream + " from " + user + ":\n" + offer + "\nanswer:\n" + body + "\n");
        }
        String line = ex.getRequestMethod() + " " + path + " -> " + status;
        System.out.println(line);
        append("whip.log", line + "\n");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user of Basic credentials, or null without them. */
    private static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : null;
    }

    /** The answer to [offer]; [taken] gets the media and codec taken of each section. */
    private String answer(String offer, List<String> taken) {
        List<List<String>> sections = new ArrayList<>();
        sections.add(new ArrayList<>());
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            if (!line.isEmpty()) sections.get(sections.size() - 1).add(line);
        }
        String ufrag = token(8);
        String pwd = token(24);
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + Math.abs(RANDOM.nextLong()) + " 1 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        for (String l : sections.get(0)) if (l.startsWith("a=group:BUNDLE")) line(sdp, l);
        for (int i = 1; i < sections.size(); i++) {
            List<String> section = sections.get(i);
            String[] m = section.get(0).split(" ");
            String kind = m[0].substring(2);
            String pt = choose(section, kind);
            String mid = attribute(section, "a=mid:");
            if (pt == null) {
                line(sdp, "m=" + kind + " 0 " + m[2] + " " + (m.length > 3 ? m[3] : "0"));
                if (mid != null) line(sdp, "a=mid:" + mid);
                line(sdp, "a=inactive");
                continue;
            }
            String rtpmap = attribute(section, "a=rtpmap:" + pt + " ");
            taken.add(kind + " " + rtpmap);
            line(sdp, "m=" + kind + " " + media.getLocalPort() + " " + m[2] + " " + pt);
            line(sdp, "c=IN IP4 127.0.0.1");
            if (mid != null) line(sdp, "a=mid:" + mid);
            line(sdp, "a=ice-ufrag:" + ufrag);
            line(sdp, "a=ice-pwd:" + pwd);
            line(sdp, "a=fingerprint:sha-256 " + fingerprint);
            line(sdp, "a=setup:passive");
            line(sdp, "a=recvonly");
            line(sdp, "a=rtcp-mux");
            line(sdp, "a=rtpmap:" + pt + " " + rtpmap);
            String fmtp = attribute(section, "a=fmtp:" + pt + " ");
            if (fmtp != null) line(sdp, "a=fmtp:" + pt + " " + fmtp);
            line(sdp, "a=candidate:1 1 UDP 2130706431 127.0.0.1 " + media.getLocalPort() + " typ host");
            line(sdp, "a=end-of-candidates");
        }
        return sdp.toString();
    }

    /** The payload type of the first offered codec that the server takes for [kind], or null. */
    private static String choose(List<String> section, String kind) {
        String[] m = section.get(0).split(" ");
        String[] wanted = "video".equals(kind) ? new String[]{"H264", "VP8"} : "audio".equals(kind) ? new String[]{"opus"} : new String[0];
        for (String codec : wanted) {
            for (int t = 3; t < m.length; t++) {
                String rtpmap = attribute(section, "a=rtpmap:" + m[t] + " ");
                if (rtpmap == null || !rtpmap.regionMatches(true, 0, codec + "/", 0, codec.length() + 1)) continue;
                String fmtp = attribute(section, "a=fmtp:" + m[t] + " ");
                if (codec.equals("H264") && (fmtp == null || !fmtp.contains("packetization-mode=1"))) continue;
                return m[t];
            }
        }
        return null;
    }

    private static String attribute(List<String> section, String prefix) {
        for (String line : section) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return null;
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }

    private synchronized void append(String file, String text) throws IOException {
        Files.writeString(data.resolve(file), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
