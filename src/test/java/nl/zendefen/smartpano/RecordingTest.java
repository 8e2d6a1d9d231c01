package nl.zendefen.smartpano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import nl.zendefen.core.nmea.messages.custom.SMDMessageLayout;
import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.activities.MainActivityKt;
import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.mms.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static String text(MainActivity a) {
        return ((Button) a.findViewById(R.id.record_button)).getText().toString();
    }

    /** The file of the recording folder whose name ends so (the effective label is the hub's timestamp). */
    static File file(Path videoFolder, String ending) {
        File[] found = videoFolder.toFile().listFiles((d, name) -> name.endsWith(ending));
        return found != null && found.length == 1 ? found[0] : null;
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void recWaitsForGpsThenRecordsItsFilesUntilRecAgain() throws Exception {
        Path root = folder.newFolder("rec").toPath();
        Path video = root.resolve("video");
        long started;
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "path_recording_root", root.toString(),
                "motion-start-enable", false, "video-width", 3840, "frame-file-encoded-enable", true, "frame-file-source-enable", true)) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            DeviceHost.registerStorage(root.toString());

            // no GPS broadcast yet: the recording waits for one
            started = System.currentTimeMillis() / 1000;
            a.findViewById(R.id.record_button).performClick();
            assertTrue(app.idleUntil(() -> file(video, "_smd.txt") != null, 5000));
            app.idle(1000);
            assertTrue(MainActivityKt.getRecorderService().isInGpsWait());
            assertEquals(a.getString(R.string.start_record), text(a));

            // the serial logger's first GPS broadcast starts it
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("smdgpsbroadcast").putExtra("worker_id", "xsens")
                    .putExtra("gps_latitude", 52.1f).putExtra("gps_longitude", 4.3f).putExtra("gps_fix_quality", 4));
            assertTrue(app.idleUntil(() -> a.getString(R.string.stop_recording).equals(text(a)), 5000));
            assertTrue(app.idleUntil(() -> file(video, ".ts") != null && file(video, ".ts").length() > 0, 10_000));
            app.idle(2000);
            // the telemetry's recording size adds up the recording's files
            assertTrue(app.idleUntil(() -> RecordingStreamTest.telemetry(app, "Recording size").matches("\\d{6,}"), 10_000));

            a.findViewById(R.id.record_button).performClick();
            assertTrue(app.idleUntil(() -> a.getString(R.string.start_record).equals(text(a)), 10_000));
            File log = file(video, ".log");
            assertTrue(app.idleUntil(() -> {
                try {
                    return JsonParser.parseString(Files.readString(log.toPath())).getAsJsonObject().has("stop");
                } catch (Exception e) {
                    return false;
                }
            }, 10_000));
            // both asked of the hub, which sent them to the worker
            assertEquals(1, app.hub.received("start").size());
            assertEquals(1, app.hub.received("stop").size());
        }

        // named by the hub's timestamp (yyMMdd_HHmmss, UTC), which the manifest gives as the start's epoch second
        String label = file(video, ".ts").getName().replace(".ts", "");
        assertTrue(label, label.matches("\\d{6}_\\d{6}"));
        // MPEG-TS with the MISB ST 0601 KLV stream
        byte[] ts = Files.readAllBytes(video.resolve(label + ".ts"));
        assertEquals(0, ts.length % 188);
        assertEquals(0x47, ts[0]);
        String latin = new String(ts, StandardCharsets.ISO_8859_1);
        assertTrue(latin.contains("KLVA"));
        assertTrue(latin.contains("\u0006\u000e\u002b\u0034\u0002\u000b\u0001\u0001\u000e\u0001\u0003\u0001\u0001"));

        // one $SMD line (written as $SMP) and one encoded-frames line per encoded frame, each frame with its camera
        // frame's metadata: its encoder PTS within a frame (7 fps) of the camera frame's timestamp
        List<String> smd = lines(video.resolve(label + "_smd.txt").toFile());
        assertEquals(new SMDMessageLayout().formatHeader(), smd.get(0));
        // read back, the header names each column where the records put it
        SMDMessageLayout read = SMDMessageLayout.fromCsvHeader(smd.get(0).split(","));
        for (java.lang.reflect.Field offset : SMDMessageLayout.class.getFields())
            if (offset.getName().startsWith("FIELDOFFSET_"))
                assertEquals(offset.getName(), offset.getInt(new SMDMessageLayout()), offset.getInt(read));
        List<String> encoded = lines(video.resolve(label + "_encoded_frames.txt").toFile());
        assertEquals(FrameMetadata.getLineHeader(), encoded.get(0));
        assertTrue(encoded.size() > 10);
        // (a frame drawn just as the recording starts may come without its camera frame's metadata: event number 0)
        assertEquals(encoded.size() - 1, smd.stream().filter(l -> l.startsWith("$SMP,") && !l.startsWith("$SMP,0,")).count());
        for (String line : encoded.subList(1, encoded.size())) {
            String[] f = line.split(",");
            assertTrue(line, Math.abs(Long.parseLong(f[3]) / 1000 - Long.parseLong(f[6])) < 142_857);
        }
        assertEquals(FrameMetadata.getLineHeader(), lines(video.resolve(label + "_camera_frames.txt").toFile()).get(0));
        assertTrue(lines(video.resolve(label + ".txt").toFile()).get(0).startsWith("FRAMENUMBER,FRAME_PTS_MICROS,"));

        // the manifest: start and stop info, the app's version
        JsonObject manifest = JsonParser.parseString(Files.readString(video.resolve(label + ".log"))).getAsJsonObject();
        assertTrue(manifest.getAsJsonObject("start").has("system-nanotime-now"));
        assertTrue(Math.abs(manifest.getAsJsonObject("start").get("mms-start-time").getAsLong() - started) < 10);
        assertEquals("0.1.0", manifest.getAsJsonObject("version").get("version").getAsString());
        assertArrayEquals(Files.readAllBytes(Paths.get("/efs/param.txt")), Files.readAllBytes(video.resolve("lens_params.txt")));
        JsonObject framework = JsonParser.parseString(Files.readString(video.resolve("manifest_" + AppRun.WORKER + "_" + label + ".json")))
                .getAsJsonObject();
        assertEquals(label, framework.getAsJsonObject("mms_info").get("mms_rec_timestamp").getAsString());
        assertTrue(Files.exists(video.resolve("leverarm_" + AppRun.WORKER + ".json")));
        assertFalse(Files.exists(video.resolve(label + "_gps.txt")));
    }

    static String message(AppRun app) {
        Map<String, Object> telemetry = app.hub.telemetry().get(AppRun.WORKER);
        return telemetry == null ? "" : String.valueOf(telemetry.get("message"));
    }
}
