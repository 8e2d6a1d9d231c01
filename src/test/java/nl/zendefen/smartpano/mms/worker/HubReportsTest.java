/*
 * Checks what a running app reports to the hub. That covers periodic telemetry with its named
 * figures and a watchdog-restart note, and the trigger-box connection that relays $SMD lines. It
 * also covers JPEG previews, sent only while the hub asks for them. Last come GPS lines from the
 * hub, which go into a recording's SMD log and end a wait for GPS. One helper flattens the hub's
 * last telemetry for the worker into a name-to-value map. Another builds an $SMD line with fixed
 * values so the log can be matched exactly.
 */
package nl.zendefen.smartpano.mms.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.Globals;
import nl.zendefen.smartpano.activities.MainActivityKt;
import nl.zendefen.smartpano.watchdog.RestartLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app reports to the hub: telemetry, the JPEG preview, and the GPS from the hub and to it. */
@RunWith(RobolectricTestRunner.class)
public class HubReportsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The last telemetry's entries, name to value, and its message under "message". */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> telemetry(AppRun app) {
        Map<String, Object> t = app.hub.telemetry().get(AppRun.WORKER);
        Map<String, Object> entries = new HashMap<>();
        // Before any telemetry the map is empty, so lookups give null instead of throwing.
        if (t == null) return entries;
        for (Map<String, Object> e : (List<Map<String, Object>>) t.get("telemetry")) entries.put((String) e.get("name"), e.get("value"));
        // The message sits in the same map as the entries, under the key message.
        entries.put("message", t.get("message"));
        return entries;
    }

    /** A GPS line as the hub relays it: position, date and time, HDOP, satellites, fix quality. */
    private static String smd() {
        // 27 empty fields joined by commas after the tag; only the indices set below carry values.
        String[] f = new String[27];
        Arrays.fill(f, "");
        // The SMD log writes these back reformatted: 10 as 10.0, the two-digit year with its
        // century, and the time with milliseconds.
        f[5] = "52.1"; f[6] = "4.3"; f[7] = "10"; f[8] = "16"; f[9] = "12"; f[10] = "26"; f[11] = "12:00:00"; f[17] = "0.9"; f[18] = "12"; f[25] = "4";
        return "$SMD," + String.join(",", f);
    }

    @Test
    public void telemetryEveryIntervalWithFiguresTheRestartReportAndTheTaggersPulses() throws Exception {
        // the watchdog started the app a minute ago
        RestartLog.Companion.of(RuntimeEnvironment.getApplication().getFilesDir()).record(System.currentTimeMillis() - 60_000, RestartLog.REASON_WATCHDOG);
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "use-internal-gps-imu", true)) {
            assertTrue(app.registered());
            int before = app.hub.received("worker_push_telemetry").size();
            // Allowing two to five messages in 3.5 s bounds the telemetry interval without pinning
            // it.
            app.idle(3500);
            int sent = app.hub.received("worker_push_telemetry").size() - before;
            assertTrue("telemetry sent " + sent, sent >= 2 && sent <= 5);
            Map<String, Object> t = telemetry(app);
            assertEquals("false", t.get("recording"));
            assertEquals("/mnt/MMSdata", t.get("Storage Path"));
            assertTrue(((String) t.get("Storage Available")).endsWith("%"));
            assertEquals("80%", t.get("Discharging"));
            assertEquals("4048, 2530, 14", t.get("Camera source"));
            assertTrue(t.toString(), t.containsKey("Input FPS") && t.containsKey("CPU Temp") && t.containsKey("GPS fix"));
            // The restart time is printed as hh:mm:ss UTC; (?s) lets .* cross line breaks in the
            // message.
            assertTrue((String) t.get("message"), ((String) t.get("message"))
                    .matches("(?s).*The video app had stopped unexpectedly; the watchdog started it again at \\d\\d:\\d\\d:\\d\\d UTC.*"));

            // the GPS tagger's own connection: a trigger box, pulsing with each telemetry pass (internal GPS)
            assertEquals(Map.of("type", "triggerbox"), app.hub.registrations().get("triggerbox"));
            // Each pulse comes from the triggerbox worker, and its data starts with $SMD.
            assertTrue(app.idleUntil(() -> app.hub.received("triggerbox_data_pulse").stream().anyMatch(r -> r.worker().equals("triggerbox")
                    && String.valueOf(((Map<?, ?>) r.data()).get("data")).startsWith("$SMD,")), 5000));
        }
    }

    @Test
    public void jpegPreviewWhileTheHubAsksForIt() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            assertTrue(app.registered());
            app.idle(1500);
            // No preview is sent before the hub asks, even after 1.5 s.
            assertEquals(0, app.hub.previewCount(AppRun.WORKER));
            app.hub.startPreview(1920, 960, 1);
            // After startPreview with 1920, 960 and 1, at least two frames must arrive within 5 s.
            assertTrue(app.idleUntil(() -> app.hub.previewCount(AppRun.WORKER) >= 2, 5000));
            app.hub.stopPreview();
            app.idle(500);
            // The 500 ms idle lets a frame already on its way arrive; after that the count must
            // not change over 2 s.
            int count = app.hub.previewCount(AppRun.WORKER);
            app.idle(2000);
            assertEquals(count, app.hub.previewCount(AppRun.WORKER));
        }
    }

    @Test
    public void hubGpsFeedsTheSmdLogAndReleasesTheGpsWait() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "recording-enable", false, "gps-max-age-millis", 1000, "use-stitching", false)) {
            assertTrue(app.registered());
            // recording disabled: the SMD log gets a line per frame, with the hub's position
            String label = "hubgps" + System.nanoTime();
            app.hub.startRecording(label);
            // The hub's telemetry is the failure message, so a timeout shows what the app last
            // reported.
            assertTrue(app.hub.telemetry().toString(), app.idleUntil(() -> "true".equals(telemetry(app).get("recording")), 5000));
            app.hub.sendNmea(smd());
            app.idle(1000);
            app.hub.stopRecording();
            assertTrue(app.idleUntil(() -> !Globals.recording, 5000));
            Path log;
            try (Stream<Path> files = Files.list(Paths.get("/mnt/MMSdata/video", label))) {
                // The SMD log lies in the recording's own folder under the video folder and ends
                // in _smd.txt.
                log = files.filter(p -> p.toString().endsWith("_smd.txt")).findFirst().get();
            }
            // The hub's position, date, time and later fields appear in the log line as
            // reformatted above.
            assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8)
                    .contains(",52.1,4.3,10.0,16,12,2026,12:00:00.000,,,,,1.0,0.9,12,"));

            // recording enabled, the last GPS older than gps-max-age-millis: the start waits for GPS, the hub's releases it
            assertEquals(Map.of("ok", true), app.hub.sendSetting(AppRun.WORKER, "recording_enable", "Yes"));
            app.idle(1500);
            app.hub.startRecording("wait");
            // With recording enabled and no recent GPS, the start waits for GPS instead of
            // recording.
            assertTrue(app.idleUntil(() -> MainActivityKt.getRecorderService().isInGpsWait(), 5000));
            app.hub.sendNmea(smd());
            // A fresh hub GPS line ends the wait and the recording begins.
            assertTrue(app.idleUntil(() -> !MainActivityKt.getRecorderService().isInGpsWait() && Globals.recording, 5000));
            assertTrue(app.idleUntil(() -> String.valueOf(telemetry(app).get("message")).contains("Began recording since we got GPS now"), 5000));
            app.hub.stopRecording();
            assertTrue(app.idleUntil(() -> !Globals.recording, 5000));
        }
    }
}
