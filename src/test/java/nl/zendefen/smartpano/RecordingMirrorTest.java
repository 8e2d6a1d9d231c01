package nl.zendefen.smartpano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.mms.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The copy of each recording to the hub (RecordingMirror, the hub's TCP 5602). */
@RunWith(RobolectricTestRunner.class)
public class RecordingMirrorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static String read(File file) {
        try {
            return file.isFile() ? Files.readString(file.toPath()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aRecordingIsCopiedWholeToTheHubAndPendingUntilThen() throws Exception {
        Path root = folder.newFolder("rec").toPath();
        Path video = root.resolve("video");
        File jobs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recording-mirror.json");
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "path_recording_root", root.toString(), "motion-start-enable", false,
                "gps-age-check-enable", false, "video-width", 3840, "recording-mirror-enable", true)) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            DeviceHost.registerStorage(root.toString());
            a.findViewById(R.id.record_button).performClick();
            assertTrue(app.idleUntil(() -> RecordingTest.file(video, ".ts") != null && RecordingTest.file(video, ".ts").length() > 0, 10_000));
            // the pending copy is kept for a restart
            assertTrue(app.idleUntil(() -> read(jobs).contains("\"rec\":\"video\""), 5000));
            app.idle(3000);

            a.findViewById(R.id.record_button).performClick();
            assertTrue(app.idleUntil(() -> a.getString(R.string.start_record).equals(RecordingTest.text(a)), 10_000));
            assertTrue(app.idleUntil(() -> read(jobs).contains("\"jobs\":[]"), 30_000));

            // byte for byte on the hub
            List<Path> files;
            try (Stream<Path> all = Files.walk(video)) {
                files = all.filter(Files::isRegularFile).toList();
            }
            assertTrue(files.size() > 5);
            for (Path file : files)
                assertArrayEquals(file.toString(), Files.readAllBytes(file),
                        Files.readAllBytes(app.hub.mirrorFolder().resolve(root.relativize(file))));
            assertEquals(files.size(), Files.walk(app.hub.mirrorFolder()).filter(Files::isRegularFile).count());
        }
    }
}
