/*
 * STAND-IN, NOT THE REAL SERVICE: a small replacement for the gRPC Sync server (service
 * alrenix.Sync of src/main/proto/data_sync.proto) that the sensor SDK (org.weltalin.android_sdk,
 * GrpcClient) streams its sessions and sensor batches to. It exists to run and test the SDK's sync
 * without the real server. It keeps everything it is sent under a data folder:
 *
 *   <data>/next-id                    the number the next session gets
 *   <data>/<sessionId>/config.txt     the SessionConfig of StartSession, in protobuf text form
 *   <data>/<sessionId>/packets.bin    every DataPacket of SendPacket, each length-delimited
 *   <data>/<sessionId>/end.txt        the SessionEndRequest once EndSession came
 *   <data>/session-configs.bin        the SessionConfigs of the deprecated SendSessionConfig
 *
 * Sessions get numeric ids ("1", "2", ...), as the SDK reads them with toIntOrNull. A packet for a
 * session this server never started is answered with end_reason DEAD_SESSION, one for a session
 * already ended with DEVICE_ENDED. The authorization header is not checked, and
 * GetPresignedAssetUploadURL answers UNIMPLEMENTED (the stub stores no assets).
 *
 * With --auth-port it also serves the SDK's REST auth calls (rest_api/WeltalinRest, JwtTokenProvider):
 *   POST /auth/register/device  (form api_key, android_id, ...) -> {"device_id"}: one id per android_id,
 *                               kept in <data>/devices.txt as "deviceId apiKey androidId manufacturer model"
 *   POST /auth/login            (form api_key, device_id) -> {"access_token", "refresh_token", "customer_id"}
 *                               for a registered device of that key (401 otherwise), tokens in <data>/tokens.txt
 *
 * Run: stubs/sync-server/run.sh [--port 50051] [--auth-port N] [--data DIR]; it listens on 127.0.0.1 only.
 *      stubs/sync-server/run.sh --dump DIR/<sessionId> prints a stored session as text.
 */
package syncstub;

import alrenix.DataSync;
import alrenix.SyncGrpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SyncStubServer extends SyncGrpc.SyncImplBase {
    private static final Pattern SESSION_ID = Pattern.compile("[0-9]{1,18}");

    private final Path data;

    SyncStubServer(Path data) {
        this.data = data;
    }

    /** Each call takes the lock, so sessions and their files change one call at a time. */
    private synchronized <T> void answer(StreamObserver<T> observer, Call<T> call) {
        T reply;
        try {
            reply = call.run();
        } catch (IOException e) {
            System.err.println("sync-stub: cannot store: " + e);
            observer.onError(Status.INTERNAL.withDescription("stub storage failed").asRuntimeException());
            return;
        }
        observer.onNext(reply);
        observer.onCompleted();
    }

    private interface Call<T> {
        T run() throws IOException;
    }

    /** The folder of a session this server started, or null for any other id. */
    private Path sessionDir(String sessionId) {
        if (!SESSION_ID.matcher(sessionId).matches()) return null;
        Path dir = data.resolve(sessionId);
        return Files.isDirectory(dir) ? dir : null;
    }

    private String takeSessionId() throws IOException {
        Path counter = data.resolve("next-id");
        long next = Files.exists(counter)
                ? Long.parseLong(Files.readString(counter, StandardCharsets.UTF_8).trim())
                : 1L;
        Files.writeString(counter, Long.toString(next + 1), StandardCharsets.UTF_8);
        return Long.toString(next);
    }

    @Override
    public void startSession(DataSync.SessionConfig request, StreamObserver<DataSync.SessionStart> observer) {
        answer(observer, () -> {
            String id = takeSessionId();
            Path dir = Files.createDirectories(data.resolve(id));
            Files.writeString(dir.resolve("config.txt"), request.toString(), StandardCharsets.UTF_8);
            System.out.println("sync-stub: session " + id + " started (uuid " + request.getUuid()
                    + ", client " + request.getClientVersion() + ")");
            return DataSync.SessionStart.newBuilder().setSessionId(id).build();
        });
    }

    @Override
    public void sendPacket(DataSync.DataPacket request, StreamObserver<DataSync.DataPacketResponse> observer) {
        answer(observer, () -> {
            DataSync.DataPacketResponse.Builder reply = DataSync.DataPacketResponse.newBuilder();
            Path dir = sessionDir(request.getSessionId());
            if (dir == null) {
                System.out.println("sync-stub: packet for unknown session '" + request.getSessionId() + "'");
                return reply.setEndReason(DataSync.SessionEndReason.DEAD_SESSION).build();
            }
            if (Files.exists(dir.resolve("end.txt"))) {
                System.out.println("sync-stub: packet for ended session " + request.getSessionId());
                return reply.setEndReason(DataSync.SessionEndReason.DEVICE_ENDED).build();
            }
            try (OutputStream out = Files.newOutputStream(dir.resolve("packets.bin"),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                request.writeDelimitedTo(out);
            }
            System.out.println("sync-stub: session " + request.getSessionId() + ": packet of "
                    + request.getSerializedSize() + " bytes, " + request.getAccelerometerCount()
                    + " accelerometer, " + request.getGpsCount() + " gps, " + request.getWifiCount()
                    + " wifi, " + request.getExtraDataCount() + " extra");
            return reply.build();
        });
    }

    @Override
    public void endSession(DataSync.SessionEndRequest request, StreamObserver<DataSync.EndSessionAck> observer) {
        answer(observer, () -> {
            DataSync.EndSessionAck.Builder ack = DataSync.EndSessionAck.newBuilder();
            Path dir = sessionDir(request.getSessionId());
            if (dir == null) {
                // Nothing is known of it, so for the device it is over.
                return ack.setConsumed(true).setSessionAlreadyEnded(true)
                        .setReason(DataSync.SessionEndReason.DEAD_SESSION).build();
            }
            Path end = dir.resolve("end.txt");
            if (Files.exists(end)) {
                return ack.setConsumed(true).setSessionAlreadyEnded(true)
                        .setReason(DataSync.SessionEndReason.DEVICE_ENDED).build();
            }
            Files.writeString(end, request.toString(), StandardCharsets.UTF_8);
            System.out.println("sync-stub: session " + request.getSessionId() + " ended");
            return ack.setConsumed(true).setSessionAlreadyEnded(false)
                    .setReason(DataSync.SessionEndReason.DEVICE_ENDED).build();
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendSessionConfig(DataSync.SessionConfig request, StreamObserver<DataSync.Ack> observer) {
        answer(observer, () -> {
            try (OutputStream out = Files.newOutputStream(data.resolve("session-configs.bin"),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                request.writeDelimitedTo(out);
            }
            return DataSync.Ack.newBuilder().setConsumed(true).build();
        });
    }

    @Override
    public void getPresignedAssetUploadURL(DataSync.PresignedAssetUploadRequest request,
            StreamObserver<DataSync.PresignedAssetUploadResponse> observer) {
        observer.onError(Status.UNIMPLEMENTED
                .withDescription("the sync stub stores no assets").asRuntimeException());
    }

    /** Prints the config, every packet and the end request stored for one session. */
    static void dump(Path dir) throws IOException {
        Path config = dir.resolve("config.txt");
        if (Files.exists(config)) System.out.println("# config\n" + Files.readString(config, StandardCharsets.UTF_8));
        Path packets = dir.resolve("packets.bin");
        if (Files.exists(packets)) {
            try (InputStream in = Files.newInputStream(packets)) {
                int n = 0;
                DataSync.DataPacket packet;
                while ((packet = DataSync.DataPacket.parseDelimitedFrom(in)) != null) {
                    System.out.println("# packet " + (++n) + "\n" + packet);
                }
            }
        }
        Path end = dir.resolve("end.txt");
        if (Files.exists(end)) System.out.println("# end\n" + Files.readString(end, StandardCharsets.UTF_8));
    }

    /** The REST auth calls: devices register, registered devices log in; both answer JSON. */
    private synchronized void auth(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Path devices = data.resolve("devices.txt");
        List<String> known = Files.exists(devices) ? Files.readAllLines(devices) : List.of();
        String apiKey = form.getOrDefault("api_key", ""), body = null;
        if (exchange.getRequestURI().getPath().equals("/auth/register/device") && form.containsKey("android_id")) {
            String id = known.stream().map(l -> l.split(" ")).filter(f -> f[1].equals(apiKey) && f[2].equals(form.get("android_id")))
                    .map(f -> f[0]).findFirst().orElse(null);
            if (id == null) {
                id = String.valueOf(known.size() + 1);
                Files.writeString(devices, String.join(" ", id, apiKey, form.get("android_id"),
                        form.getOrDefault("manufacturer", "-").replace(' ', '_'), form.getOrDefault("model", "-").replace(' ', '_')) + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            body = "{\"device_id\":\"" + id + "\"}";
        } else if (exchange.getRequestURI().getPath().equals("/auth/login")
                && known.stream().anyMatch(l -> l.startsWith(form.get("device_id") + " " + apiKey + " "))) {
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
            Files.writeString(data.resolve("tokens.txt"), form.get("device_id") + " " + access + " " + refresh + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            body = "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"customer_id\":\"" + apiKey + "\"}";
        }
        byte[] bytes = (body == null ? "{\"error\":\"unauthorized\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 50051;
        int authPort = -1;
        Path data = Paths.get("sync-data");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = Paths.get(args[++i]); break;
                case "--auth-port": authPort = Integer.parseInt(args[++i]); break;
                case "--dump": dump(Paths.get(args[++i])); return;
                default:
                    System.err.println("usage: SyncStubServer [--port N] [--auth-port N] [--data DIR] | --dump DIR/<sessionId>");
                    System.exit(2);
            }
        }
        Files.createDirectories(data);
        SyncStubServer stub = new SyncStubServer(data);
        if (authPort >= 0) {
            HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", authPort), 0);
            rest.createContext("/auth/", stub::auth);
            rest.start();
            System.out.println("sync-stub: auth on http://127.0.0.1:" + rest.getAddress().getPort());
        }
        Server server = OkHttpServerBuilder
                .forPort(new InetSocketAddress("127.0.0.1", port), InsecureServerCredentials.create())
                .addService(stub)
                .build()
                .start();
        System.out.println("sync-stub: listening on 127.0.0.1:" + server.getPort() + ", storing in " + data.toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        server.awaitTermination();
    }
}
