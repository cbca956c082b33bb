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
 * Run: stubs/sync-server/run.sh [--port 50051] [--data DIR]; it listens on 127.0.0.1 only.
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
import java.util.regex.Pattern;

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

    public static void main(String[] args) throws Exception {
        int port = 50051;
        Path data = Paths.get("sync-data");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = Paths.get(args[++i]); break;
                case "--dump": dump(Paths.get(args[++i])); return;
                default:
                    System.err.println("usage: SyncStubServer [--port N] [--data DIR] | --dump DIR/<sessionId>");
                    System.exit(2);
            }
        }
        Files.createDirectories(data);
        Server server = OkHttpServerBuilder
                .forPort(new InetSocketAddress("127.0.0.1", port), InsecureServerCredentials.create())
                .addService(new SyncStubServer(data))
                .build()
                .start();
        System.out.println("sync-stub: listening on 127.0.0.1:" + server.getPort() + ", storing in " + data.toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        server.awaitTermination();
    }
}
