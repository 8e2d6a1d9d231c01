/*
 * Checks that a recording is streamed to the hub while it records, and that when the link drops,
 * the bytes the hub lacks are kept on the camera. A JSON index on the camera lets the hub's copy
 * and the kept parts rebuild the whole muxer output. Link is a loopback TCP proxy between the app
 * and a hub port that the test can cut. files, streamed and assertWholeTs read back what the hub
 * and the camera hold. The first recording must arrive whole with nothing kept; in the second, the
 * link is closed partway and the stream is rebuilt from the hub's prefix plus the kept parts.
 */
package nl.zendefen.smartpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.mms.R;
import nl.zendefen.stubs.hub.StandInHub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 8K recording streamed to the hub while it records (RecordingStream, the hub's TCP 5604). */
@RunWith(RobolectricTestRunner.class)
public class RecordingStreamTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The camera's link to the hub's 8K receiver, which the test cuts. */
    static final class Link implements AutoCloseable {
        /**
         * Port 0 takes an ephemeral port, with a backlog of 50, bound to loopback only.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * A concurrent set, because the accept thread adds sockets while close iterates them on
         * the test thread.
         */
        final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

        Link(int port) throws IOException {
            // For each camera connection, opens a socket to the hub port and pipes both
            // directions; the loop ends when server.close makes accept throw, or when the hub
            // refuses a connection.
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket camera = server.accept(), hub = new Socket(InetAddress.getLoopbackAddress(), port);
                        pipe(camera, hub);
                        pipe(hub, camera);
                    }
                } catch (IOException cut) {
                    // the link is cut
                }
            });
            // Daemon threads do not keep the JVM alive after the test.
            accept.setDaemon(true);
            accept.start();
        }

        void pipe(Socket from, Socket to) {
            // Each socket is the source of one pipe, so both the camera socket and the hub socket
            // end up in the set.
            sockets.add(from);
            Thread t = new Thread(() -> {
                // transferTo copies until end of stream; closing both sockets afterwards also ends
                // the reverse pipe, so one side closing tears down the pair.
                try (from; to) {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException ended) {
                    // either end closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void close() {
            try {
                server.close();
                // Closing the live sockets cuts transfers midway; an IOException fails the test as
                // an AssertionError.
                for (Socket s : sockets) s.close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The files under the folder whose names end so, in path order (none while the folder is not there). */
    static List<File> files(Path folder, String ending) {
        // A missing folder makes Files.walk throw, which gives the empty list; File sorts by path
        // name.
        try (Stream<Path> all = Files.walk(folder)) {
            return all.map(Path::toFile).filter(f -> f.getName().endsWith(ending)).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** MPEG-TS without a gap: whole 188-byte packets, each starting with the sync byte, carrying the KLV stream. */
    static void assertWholeTs(byte[] ts) {
        assertTrue(ts.length > 0);
        // Whole packets only: for example 376 bytes is two packets, with sync bytes checked at 0
        // and 188.
        assertEquals(0, ts.length % 188);
        for (int at = 0; at < ts.length; at += 188) assertEquals("packet at " + at, 0x47, ts[at]);
        // ISO-8859-1 keeps one char per byte, so an ASCII tag can be searched as text.
        assertTrue(new String(ts, StandardCharsets.ISO_8859_1).contains("KLVA"));
    }

    @Test
    public void theRecordingGoesToTheHubAndWhatTheLinkCannotTakeIsKeptOnTheCamera() throws Exception {
        Path root = folder.newFolder("rec").toPath();
        Path video = root.resolve("video");
        try (Link link = new Link(StandInHub.STREAM_PORT);
             AppRun app = AppRun.start(folder.getRoot().toPath(), "path_recording_root", root.toString(), "motion-start-enable", false,
                     "gps-age-check-enable", false, "video-width", 3840, "recording-stream-enable", true,
                     "recording-stream-port", link.server.getLocalPort())) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            DeviceHost.registerStorage(root.toString());
            Path hub = app.hub.streamFolder();

            // streamed whole, nothing kept on the camera
            a.findViewById(R.id.record_button).performClick();
            assertTrue(app.idleUntil(() -> streamed(hub, 0) > 0, 10_000));
            app.idle(3000);
            a.findViewById(R.id.record_button).performClick();
            // The wait ends once the worker's "8K last recording" telemetry says the recording is
            // on the hub.
            assertTrue(app.idleUntil(() -> telemetry(app, "8K last recording").contains("on the hub"), 20_000));
            assertWholeTs(Files.readAllBytes(files(hub, ".ts").get(0).toPath()));
            // A fully streamed recording leaves no .ts in the camera's video folder.
            assertTrue(files(video, ".ts").isEmpty());

            // the link drops during the next recording: what the hub did not confirm is kept on the camera
            app.idle(3000);
            a.findViewById(R.id.record_button).performClick();
            // Index 1 is the hub's second .ts in path order, the one from this recording.
            assertTrue(app.idleUntil(() -> streamed(hub, 1) > 0, 10_000));
            app.idle(2000);
            link.close();
            app.idle(2000);
            a.findViewById(R.id.record_button).performClick();
            // Exactly one kept-parts index is written for the interrupted recording.
            assertTrue(app.idleUntil(() -> files(video, "_8k_kept.json").size() == 1, 30_000));
            JsonObject index = JsonParser.parseString(Files.readString(files(video, "_8k_kept.json").get(0).toPath())).getAsJsonObject();
            byte[] onHub = Files.readAllBytes(files(hub, ".ts").get(1).toPath());
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (JsonElement p : index.getAsJsonArray("parts")) {
                JsonObject part = p.getAsJsonObject();
                long offset = part.get("offset").getAsLong();
                // Before the first part, the rebuilt stream takes the hub's first offset bytes,
                // for example 3760.
                if (whole.size() == 0) whole.write(onHub, 0, (int) offset);
                // Each part must start where the rebuilt stream ends: with offset 3760 and 1880
                // kept bytes, the next offset must be 5640, with no gap or overlap.
                assertEquals(whole.size(), offset);
                byte[] kept = Files.readAllBytes(video.resolve(part.get("file").getAsString()));
                assertEquals(part.get("bytes").getAsLong(), kept.length);
                whole.write(kept);
            }
            // The rebuilt length must equal the muxer's total byte count from the index.
            assertEquals(index.get("muxer_bytes").getAsLong(), whole.size());
            assertWholeTs(whole.toByteArray());
        }
    }

    /** Bytes the hub holds of its n-th streamed recording (0 when it has none). */
    static long streamed(Path hub, int n) {
        List<File> ts = files(hub, ".ts");
        // Uses path order, so n picks the n-th .ts; 0 when the hub holds n or fewer files.
        return ts.size() > n ? ts.get(n).length() : 0;
    }

    static String telemetry(AppRun app, String name) {
        // The worker's telemetry holds a "telemetry" list of name and value rows; returns "" when
        // the worker or the row is absent.
        Map<String, Object> telemetry = app.hub.telemetry().get(AppRun.WORKER);
        for (Object row : telemetry == null ? List.of() : (List<?>) telemetry.get("telemetry"))
            if (name.equals(((Map<?, ?>) row).get("name"))) return String.valueOf(((Map<?, ?>) row).get("value"));
        return "";
    }
}
