/*
 * Starts a recording with no GPS position known and checks that the recorder service holds it in a
 * GPS wait, reported to the hub. Once the first GPS broadcast arrives, the recording starts and
 * writes its .sti file.
 */
package nl.zendefen.multimedia.metadata.providers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.Globals;
import nl.zendefen.smartpano.RecordingRoot;
import nl.zendefen.smartpano.RecorderService;
import nl.zendefen.smartpano.activities.MainActivityKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsWaitTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRecordingWaitsForTheGpsBroadcastAndStartsWithTheFirstOne() throws Exception {
        RecordingRoot root = new RecordingRoot(folder.getRoot());
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "use-stitching", false, "motion-start-enable", false,
                "path_recording_root", root.path)) {
            assertTrue(app.registered());
            RecorderService service = MainActivityKt.getRecorderService();
            app.hub.startRecording("wait");
            assertTrue(app.idleUntil(service::isInGpsWait, 10_000));
            assertTrue(app.hub.await(() -> String.valueOf(app.hub.telemetry().get(AppRun.WORKER)).contains("Waiting for GPS"), 5000));
            // Idling half a second more shows the wait holds on its own: with no broadcast the
            // recording must still be off.
            app.idle(500);
            assertFalse(Globals.recording);

            ExternalGpsTest.broadcast("xsens", 52.25f, 4.75f);
            assertTrue(app.idleUntil(() -> Globals.recording, 5000));
            assertFalse(service.isInGpsWait());
            // Lines in the .sti file show the recording actually wrote data rather than only
            // setting the flag.
            assertFalse(root.lines(".sti").isEmpty());
        }
    }
}
