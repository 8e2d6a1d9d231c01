/*
 * Drives one recording with a very small MP4 size limit, so the app closes the first chunk and
 * opens a second, then reports a low battery so the app stops recording. The test clicks the
 * record button and polls the video folder until it holds one and then two .mp4 files. It checks
 * the button label as recording goes on and as it ends. After the app is closed, each chunk is
 * read back to confirm it is a finished MP4.
 */
package nl.zendefen.smartpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.mms.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingChunkTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFileOverTheSizeLimitGoesOnInTheNextChunkAndLowBatteryStops() throws Exception {
        Path root = folder.newFolder("rec").toPath();
        Path video = root.resolve("video");
        // A max-file-size-mp4 of 0.001 makes the first chunk outgrow its limit almost at once;
        // motion start and the GPS age check are off, since the test sends no GPS broadcast.
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "path_recording_root", root.toString(), "motion-start-enable", false,
                "gps-age-check-enable", false, "video-width", 3840, "output-video-format", "MP4", "max-file-size-mp4", 0.001)) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            // Registers storage figures for the recording root, so the app's free-space check has
            // a value for it.
            DeviceHost.registerStorage(root.toString());
            a.findViewById(R.id.record_button).performClick();
            // RecordingTest.file returns null unless exactly one file matches, so this waits for
            // the first chunk alone.
            assertTrue(app.idleUntil(() -> RecordingTest.file(video, ".mp4") != null, 10_000));
            File first = RecordingTest.file(video, ".mp4");

            // the size guard (every 10 s) stops it and starts the next chunk
            assertTrue(app.idleUntil(() -> video.toFile().list((d, name) -> name.endsWith(".mp4")).length == 2, 20_000));
            // 1 << 20 is 1,048,576 bytes, so the closed first chunk is over 1 MiB.
            assertTrue(first.length() > 1 << 20);
            // The button still offers stop, so recording goes on across the switch to the next
            // chunk.
            assertTrue(app.idleUntil(() -> a.getString(R.string.stop_recording).equals(RecordingTest.text(a)), 5000));

            BatteryManager battery = (BatteryManager) a.getSystemService(Context.BATTERY_SERVICE);
            // The shadow capacity and the broadcast (level 5 of scale 100, plugged 0 meaning on
            // battery) both give 5%, whichever source the app reads.
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5);
            a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
            assertTrue(app.idleUntil(() -> RecordingTest.message(app).contains("Stopped recording due to low battery 5%"), 10_000));
            assertTrue(app.idleUntil(() -> a.getString(R.string.start_record).equals(RecordingTest.text(a)), 10_000));
        }
        // both chunks are finished MP4 files
        for (File chunk : video.toFile().listFiles((d, name) -> name.endsWith(".mp4"))) {
            // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets: bytes 4
            // to 8 hold the first box type, and a "moov" box shows the muxer finished the file.
            String mp4 = new String(Files.readAllBytes(chunk.toPath()), StandardCharsets.ISO_8859_1);
            assertEquals(chunk.getName(), "ftyp", mp4.substring(4, 8));
            assertTrue(chunk.getName(), mp4.contains("moov"));
        }
    }
}
