/*
 * Checks two refused recording starts. In the first, a hub start names the label and timestamp
 * already stored in last_recording.txt, which the app reports as a restart during that recording.
 * In the second, the button is pressed while the registered free space is too small. Each case is
 * confirmed through the telemetry message and the absence of output; the second also checks that
 * one stop reached the hub and that Globals.recording is false.
 */
package nl.zendefen.smartpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.smartpano.activities.MainActivityKt;
import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.mms.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordingRefusalTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusesTheRecordingStartedBeforeARestartAndOneWithoutSpace() throws Exception {
        Path root = folder.newFolder("rec").toPath();
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "path_recording_root", root.toString(),
                "motion-start-enable", false, "gps-age-check-enable", false)) {
            assertTrue(app.registered());
            DeviceHost.registerStorage(root.toString());

            // the hub starts, for the restarted app, the recording that it had started before
            RecorderService service = MainActivityKt.getRecorderService();
            // Timestamp and run name, one per line, match the RecordingParameters sent next; the
            // file is written first so the worker finds it.
            Files.writeString(service.getFilesDir().toPath().resolve("last_recording.txt"), "240101_120000\nrun1\n");
            service.getMMSWorker().startRecording(new RecordingParameters("run1", "240101_120000"));
            assertTrue(app.idleUntil(() -> RecordingTest.message(app).contains("Not recording: the app restarted during recording run1"), 10_000));
            // No folder was made for the refused run.
            assertFalse(Files.exists(root.resolve("video/run1")));

            // less free space than the 5 GB a recording needs
            ShadowStatFs.registerStats(root.toString(), 1 << 20, 1000, 1000);
            app.activity.get().findViewById(R.id.record_button).performClick();
            assertTrue(app.idleUntil(() -> RecordingTest.message(app).contains("Stopped recording due to lack of storage!"), 10_000));
            // Exactly one stop reached the hub for the refused start.
            assertEquals(1, app.hub.received("stop").size());
            assertFalse(Globals.recording);
            // file returns null unless exactly one .ts exists, so no single .ts was written.
            assertEquals(null, RecordingTest.file(root.resolve("video"), ".ts"));
        }
    }
}
