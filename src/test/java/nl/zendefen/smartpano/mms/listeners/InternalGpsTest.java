/*
 * Runs the app with the internal GPS and IMU enabled and follows Android location fixes and NMEA
 * sentences to four places: the shared Globals state, the main screen's GPS icons, the hub's
 * rtk_status messages and the recording's GPS log. A recording is started through the hub first,
 * so the GPS log is open while sentences arrive. The test then feeds a fix, a GGA with a fix, a
 * heading sentence and a GGA without a fix. It idles the main looper after each one so the
 * listeners run. Stopping the recording closes the log, which is then read back from the recording
 * root.
 */
package nl.zendefen.smartpano.mms.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.List;
import java.util.Map;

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

@RunWith(RobolectricTestRunner.class)
public class InternalGpsTest {
    /**
     * GGA with fix quality 1 at 4807.038 N; 48 degrees plus 7.038 minutes over 60 gives the
     * 48.1173 latitude asserted below.
     */
    private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    /**
     * Empty position fields and fix quality 0: a sentence without a fix.
     */
    private static final String GGA_NO_FIX = "$GPGGA,123520,,,,,0,00,,,M,,M,,*61";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fixesAndNmeaUpdateTheGpsStateAndIconsTheHubAndTheGpsLog() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        RecordingRoot root = new RecordingRoot(folder.getRoot());
        // an unstitched recording keeps the GPS log open
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "use-internal-gps-imu", true, "use-stitching", false,
                "gps-age-check-enable", false, "motion-start-enable", false, "path_recording_root", root.path)) {
            MainActivity a = app.activity.get();
            // The app must have registered with the hub before the hub is asked to record.
            assertTrue(app.registered());
            app.hub.startRecording("gps");
            // The recording starts asynchronously after the hub's request, so the test waits on
            // the global flag.
            assertTrue(app.idleUntil(() -> Globals.recording, 10_000));
            LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // the service's connect and the MMS start both register the screen's listeners: once each in the end
            assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
            // The battery-changed receiver is likewise registered exactly once.
            assertEquals(1, shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.09);
            fix.setLongitude(5.12);
            fix.setTime(System.currentTimeMillis());
            // The fix carries the current wall-clock and elapsed-realtime times.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(location).simulateLocation(fix);
            shadowOf(location).simulateNmeaMessage(GGA, SystemClock.elapsedRealtime());
            // Location and NMEA callbacks are delivered on the main looper; without idling,
            // Globals would still hold the old values.
            shadowOf(Looper.getMainLooper()).idle();
            // The Location fix fills latestGps and the GGA fills currentNMEA, so the two latitudes
            // differ: 52.09 from the fix, 48.1173 from the sentence.
            assertEquals(52.09, Globals.latestGps.getValues().getLat(), 1e-9);
            assertEquals(48.1173, Globals.currentNMEA.latitude, 1e-4);
            // A GGA with a fix shows the fix icon and hides the float icon.
            assertEquals(View.VISIBLE, a.findViewById(R.id.gps_fix).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.gps_float).getVisibility());
            // rtk_status reaches the hub asynchronously, so the test waits up to 5 s for the first
            // one; its position matches the GGA, not the Location fix.
            assertTrue(app.hub.await(() -> !app.hub.received("rtk_status").isEmpty(), 5000));
            Map<?, ?> rtk = (Map<?, ?>) app.hub.received("rtk_status").get(0).data();
            assertEquals(true, rtk.get("gps"));
            assertEquals(48.1173, (Double) ((Map<?, ?>) rtk.get("position")).get("latitude"), 1e-4);

            shadowOf(location).simulateNmeaMessage("$PRDID,6,-2,349.31*76", SystemClock.elapsedRealtime());
            shadowOf(Looper.getMainLooper()).idle();
            // The heading is the third field of the PRDID sentence, 349.31.
            assertEquals(349.31, Globals.currentNMEA.heading, 1e-9);

            shadowOf(location).simulateNmeaMessage(GGA_NO_FIX, SystemClock.elapsedRealtime());
            shadowOf(Looper.getMainLooper()).idle();
            // After a GGA without a fix the float icon is visible.
            assertEquals(View.VISIBLE, a.findViewById(R.id.gps_float).getVisibility());

            app.hub.stopRecording();
            assertTrue(app.idleUntil(() -> !Globals.recording, 10_000));
            // (the log is closed after the recording flag drops)
            assertTrue(app.idleUntil(() -> {
                try {
                    // The log may not exist yet or may be half written, so any read error counts
                    // as not yet.
                    return root.lines("_gps.txt").contains(GGA_NO_FIX);
                } catch (Exception e) {
                    return false;
                }
            }, 10_000));
            List<String> log = root.lines("_gps.txt");
            // Exactly one copy of the GGA with a fix is logged; a duplicated line would fail here.
            assertEquals(1, log.stream().filter(GGA::equals).count());
            assertTrue(log.contains(GGA_NO_FIX));
        }
    }
}
