/*
 * Sends device actions and a configuration update from the hub to a running app and checks the
 * results. Reboot and shutdown reach the device commands. An app update is refused during a
 * recording, rejected for a file of another package, and installed from the newest APK otherwise.
 * A configuration update writes the config file, answers with the video settings and ends the app
 * with a relaunch alarm set. Command effects are read from the log file named by the STUBS_BIN_LOG
 * environment variable, counted from a mark taken before the action so earlier output is ignored.
 */
package nl.zendefen.smartpano.mms.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zendefen.smartpano.Alarms;
import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.Globals;
import nl.zendefen.smartpano.launch.DeviceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hub's device actions and configuration update; the app's restart ends at the host (DeviceHost.AppExit).
 * apps_restart: SatelliteAppsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class HubActionsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** What stubs/bin were asked since the mark (a length of their log). */
    private static String stubsAsked(long mark) {
        try {
            Path log = Paths.get(System.getenv("STUBS_BIN_LOG"));
            // mark is a character count of an earlier read, and substring cuts that prefix, so the
            // log must only grow between reads; a missing log reads as empty, giving a first mark
            // of 0.
            return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8).substring((int) mark) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String message(AppRun app) {
        Map<String, Object> t = app.hub.telemetry().get(AppRun.WORKER);
        // Without telemetry the message is empty instead of null, so contains checks can poll
        // safely before the first report.
        return t == null ? "" : String.valueOf(t.get("message"));
    }

    @Test
    public void rebootAndShutdownRunTheDevicesCommands() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            assertTrue(app.registered());
            // The log length before the actions, so the checks below ignore what earlier tests
            // wrote.
            long mark = stubsAsked(0).length();
            app.hub.sendAction(AppRun.WORKER, "android_restart", Map.of());
            app.hub.sendAction(AppRun.WORKER, "android_shutdown", Map.of());
            // Restart runs reboot, with a trailing space, and shutdown runs reboot -p; both must
            // appear after the mark.
            assertTrue(app.idleUntil(() -> stubsAsked(mark).contains("[stub] reboot \n") && stubsAsked(mark).contains("[stub] reboot -p\n"), 10_000));
        }
    }

    @Test
    public void appUpdateRefusedWhileRecordingChecksThePackageAndInstallsTheNewestApk() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "recording-enable", false)) {
            assertTrue(app.registered());
            // app_update takes its packages from the hub's APK folder, so the files below are put
            // there.
            Path apks = Files.createDirectories(app.hub.apkFolder());
            app.hub.startRecording("update");
            assertTrue(app.idleUntil(() -> Globals.recording, 5000));
            app.hub.sendAction(AppRun.WORKER, "app_update", Map.of());
            // The refusal arrives as the telemetry message.
            assertTrue(app.idleUntil(() -> message(app).contains("No app update during a recording"), 5000));
            app.hub.stopRecording();
            assertTrue(app.idleUntil(() -> !Globals.recording, 5000));

            // A file with no APK content makes the update fail the package check.
            Files.write(apks.resolve("other.apk"), "no APK".getBytes(StandardCharsets.UTF_8));
            app.hub.sendAction(AppRun.WORKER, "app_update", Map.of());
            assertTrue(app.idleUntil(() -> message(app).contains("The downloaded file is no update of nl.zendefen.smartpano.mms"), 5000));

            // the app's own package, newer than the other file
            Path apk = Files.copy(Paths.get("target/android/resources.ap_"), apks.resolve("smartpano.apk"));
            assertTrue(apk.toFile().setLastModified(System.currentTimeMillis() + 60_000));
            long mark = stubsAsked(0).length();
            app.hub.sendAction(AppRun.WORKER, "app_update", Map.of());
            assertTrue(app.idleUntil(() -> message(app).contains("Installing the app update; the app restarts"), 5000));
            // The install runs through su with pm install -r on update.apk in an app-update
            // folder, not on the hub's file itself.
            assertTrue(app.idleUntil(() -> stubsAsked(mark).matches("\\[stub] su -c pm install -r /\\S+/app-update/update\\.apk\n"), 5000));
        }
    }

    @Test
    public void configurationUpdateWritesTheFileAnswersWithTheVideoSettingsAndRestartsTheApp() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            assertTrue(app.registered());
            // The file must be written back unchanged, as the comparison below is exact.
            String contents = "{\"mms_endpoint\": \"http://localhost:3000\", \"legacy-graphics\": true, \"frame-rate\": \"24FPS\","
                    + " \"output-video-format\": \"MP4\", \"video-width\": 3840}";
            // The last exit before the update, so a new exit can be told apart by reference.
            DeviceHost.AppExit before = DeviceHost.lastExit();
            app.hub.sendConfiguration(AppRun.WORKER, "zendefen.config", contents);
            assertTrue(app.idleUntil(() -> !app.hub.received("update_configuration_response").isEmpty(), 5000));
            assertEquals(contents, new String(Files.readAllBytes(Paths.get(DeviceHost.CONFIG)), StandardCharsets.UTF_8));
            Map<?, ?> response = (Map<?, ?>) app.hub.received("update_configuration_response").get(0).data();
            List<String> settings = new ArrayList<>();
            for (Object s : (List<?>) response.get("settings"))
                settings.add(((Map<?, ?>) s).get("name") + "=" + ((Map<?, ?>) ((Map<?, ?>) s).get("properties")).get("value"));
            assertEquals(List.of("video_format=MP4", "video_sp_framerate=24FPS", "video_sp_resolution=4k"), settings);
            // System status 3 goes with the five-second restart message.
            assertTrue(app.hub.received("worker_push_telemetry").stream().anyMatch(t -> ((Map<?, ?>) t.data()).get("system_status").equals(3)
                    && "Video app will restart in five seconds".equals(((Map<?, ?>) t.data()).get("message"))));
            // the app ends its process with an alarm set that starts MainActivity again
            assertTrue(app.idleUntil(() -> DeviceHost.lastExit() != before && Alarms.relaunchAt() > 0, 10_000));
        }
    }
}
