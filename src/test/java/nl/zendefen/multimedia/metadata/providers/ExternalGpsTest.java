package nl.zendefen.multimedia.metadata.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.Globals;
import nl.zendefen.smartpano.RecordingRoot;
import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.mms.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The serial logger's GPS broadcast (smdgpsbroadcast): the SMD lines, the preferred source, the GPS icon. */
@RunWith(RobolectricTestRunner.class)
public class ExternalGpsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A broadcast as the serial logger sends it, from one GPS source. */
    static void broadcast(String source, float latitude, float longitude) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("smdgpsbroadcast").putExtra("worker_id", source)
                .putExtra("gps_latitude", latitude).putExtra("gps_longitude", longitude).putExtra("gps_fix_quality", 4)
                .putExtra("utc_millis", System.currentTimeMillis()));
    }

    @Test
    public void broadcastsFeedTheSmdLinesFromThePreferredSourceAndTheGpsIcon() throws Exception {
        RecordingRoot root = new RecordingRoot(folder.getRoot());
        // without recording, a session writes a $SMP line for each camera frame
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "recording-enable", false, "motion-start-enable", false,
                "preferred-gps-source", "Ublox", "path_recording_root", root.path)) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            broadcast("novatel", 51.5f, 5.5f);
            broadcast("ublox", 52.25f, 4.75f);
            assertTrue(app.idleUntil(() -> a.findViewById(R.id.gps_fix).getVisibility() == View.VISIBLE, 3000));
            assertEquals(View.INVISIBLE, a.findViewById(R.id.gps_float).getVisibility());

            app.hub.startRecording("smd");
            assertTrue(app.idleUntil(() -> Globals.recording, 10_000));
            app.idle(500);
            app.hub.stopRecording();
            assertTrue(app.idleUntil(() -> !Globals.recording, 10_000));
            List<String> header = Arrays.asList(root.lines("_smd.txt").get(0).split(","));
            String[] line = root.lines("_smd.txt").get(1).split(",", -1);
            assertEquals("$SMP", line[0]);
            assertEquals("52.25", line[header.indexOf("Lat")]);
            assertEquals("4.75", line[header.indexOf("Lon")]);
            assertEquals("ublox", line[header.indexOf("ExternalSensorID")]);
        }
    }
}
