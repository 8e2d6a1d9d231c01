/*
 * Checks that a recording is copied byte for byte to the hub's mirror folder through a Link proxy
 * that the test cuts, and that the pending copy survives an app restart. The first AppRun records
 * until the hub holds some bytes, then cuts the link and stops, and the copy job must still be
 * listed in recording-mirror.json. A second AppRun with the same config must empty the job list
 * and leave an identical file tree on the hub. The helpers read, regularFiles and append keep the
 * polling lambdas and config arrays short.
 */
package nl.zendefen.smartpano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.RuntimeEnvironment;

/** The copy of each recording to the hub (RecordingMirror, the hub's TCP 5602). */
@RunWith(RobolectricTestRunner.class)
public class RecordingMirrorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns "" for a missing file or any read error, so a polling lambda just keeps waiting
     * instead of throwing.
     */
    static String read(File file) {
        try {
            return file.isFile() ? Files.readString(file.toPath()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aRecordingIsCopiedWholeToTheHubAlsoAfterTheLinkDroppedAndTheAppRestarted() throws Exception {
        Path root = folder.newFolder("rec").toPath();
        Path video = root.resolve("video");
        // The job list lives in the app's files directory, so both AppRun instances read and write
        // the same file.
        File jobs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recording-mirror.json");
        // Shared by both runs; only the first appends a port entry that routes the copy through
        // the Link.
        Object[] config = {"path_recording_root", root.toString(), "motion-start-enable", false, "gps-age-check-enable", false,
                "video-width", 3840, "recording-mirror-enable", true};
        try (RecordingStreamTest.Link link = new RecordingStreamTest.Link(StandInHub.MIRROR_PORT);
             AppRun app = AppRun.start(folder.getRoot().toPath(), append(config, "recording-mirror-port", link.server.getLocalPort()))) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            DeviceHost.registerStorage(root.toString());
            a.findViewById(R.id.record_button).performClick();
            // copied while it records; the pending copy is kept for a restart
            assertTrue(app.idleUntil(() -> RecordingStreamTest.streamed(app.hub.mirrorFolder(), 0) > 0, 10_000));
            assertTrue(read(jobs).contains("\"rec\":\"video\""));
            // Closing the Link closes its server socket and every piped socket, so the copy fails
            // partway.
            link.close();
            app.idle(3000);
            a.findViewById(R.id.record_button).performClick();
            assertTrue(app.idleUntil(() -> a.getString(R.string.start_record).equals(RecordingTest.text(a)), 10_000));
            app.idle(3000);
        }
        // After the first app run has closed, the unfinished job is still recorded.
        assertTrue(read(jobs).contains("\"rec\":\"video\""));

        // the app starts again and completes the copy
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), config)) {
            // "jobs":[] is an empty job list, meaning every pending copy finished; the wait is up
            // to 30 s.
            assertTrue(app.idleUntil(() -> read(jobs).contains("\"jobs\":[]"), 30_000));
            List<Path> files = regularFiles(video);
            assertTrue(files.size() > 5);
            for (Path file : files)
                assertArrayEquals(file.toString(), Files.readAllBytes(file),
                        Files.readAllBytes(app.hub.mirrorFolder().resolve(root.relativize(file))));
            // Equal counts mean the hub holds no extra files beyond the matched ones.
            assertEquals(files.size(), regularFiles(app.hub.mirrorFolder()).size());
        }
    }

    static List<Path> regularFiles(Path folder) throws Exception {
        try (Stream<Path> all = Files.walk(folder)) {
            // toList collects the paths before try-with-resources closes the walk's directory
            // handles.
            return all.filter(Files::isRegularFile).toList();
        }
    }

    static Object[] append(Object[] entries, Object... more) {
        // copyOf pads the new slots with null and arraycopy fills them; for example 10 entries
        // plus 2 give 12, with the two extras at indices 10 and 11.
        Object[] all = Arrays.copyOf(entries, entries.length + more.length);
        System.arraycopy(more, 0, all, entries.length, more.length);
        return all;
    }
}
