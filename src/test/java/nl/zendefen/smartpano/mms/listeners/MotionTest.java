/*
 * Checks two things about the motion sensors. First, gyroscope, accelerometer and rotation-vector
 * events become $PRGYR, $PRACC and $PRRPY lines in the recording's GPS log. Second, gyroscope
 * motion starts a recording that the hub sees. With a 3 s motion timeout, stillness after the last
 * event stops the recording, and the hub sees that stop too. A second burst of motion in the
 * opposite direction starts a new recording. Further motion during it, after the hub has stopped
 * it, leaves the count of starts at two.
 */
package nl.zendefen.smartpano.mms.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.List;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.Globals;
import nl.zendefen.smartpano.RecordingRoot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void imuLinesGoToTheGpsLogAndMotionStartsAndStopsARecordingThroughTheHub() throws Exception {
        RecordingRoot root = new RecordingRoot(folder.getRoot());
        try (AppRun app = AppRun.start(folder.getRoot().toPath(), "use-internal-gps-imu", true, "use-stitching", false,
                "gps-age-check-enable", false, "motion-timeout", 3, "path_recording_root", root.path)) {
            assertTrue(app.registered());
            SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
            Sensor gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // Taken before the first event, so the stop can be shown to come more than the 3 s
            // timeout later.
            long moved = SystemClock.uptimeMillis();
            // A rotation rate of 0.3 about x counts as motion and starts a recording.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.3f, 0, 0}).build());
            assertTrue(app.idleUntil(() -> Globals.recording, 10_000));
            // Exactly one start reached the hub.
            assertEquals(1, app.hub.received("start").size());

            // These readings arrive while recording, so they land in the open GPS log that the
            // checks below read.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.01f, 0.02f, 0.03f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0.1f, 0.2f, 9.8f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), new float[] {0, 0, 0, 1}).build());
            // still from here on: the recording stops once the motion timeout has passed
            assertTrue(app.idleUntil(() -> !Globals.recording, 15_000));
            // The stop came only after the motion timeout, not right after the last event.
            assertTrue(SystemClock.uptimeMillis() - moved > 3000);
            assertEquals(1, app.hub.received("stop").size());
            List<String> log = root.lines("_gps.txt");
            // The second field is a timestamp the pattern leaves open; the values follow as sent
            // in the event.
            assertTrue(log.stream().anyMatch(l -> l.matches("\\$PRGYR,[^,]+,0\\.01,0\\.02,0\\.03")));
            assertTrue(log.stream().anyMatch(l -> l.matches("\\$PRACC,[^,]+,0\\.1,0\\.2,9\\.8")));
            // A rotation vector of (0, 0, 0, 1) is the identity rotation, so roll, pitch and yaw
            // are zero, with the sign left open by -?.
            assertTrue(log.stream().anyMatch(l -> l.matches("\\$PRRPY,[^,]+,-?0\\.0,-?0\\.0,-?0\\.0")));

            // turning the other way is motion too
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {-0.3f, 0, 0}).build());
            assertTrue(app.idleUntil(() -> Globals.recording, 10_000));
            // motion while it records doesn't start another recording once the hub has stopped this one
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0, 0.3f, 0}).build());
            app.idle(300);
            app.hub.stopRecording();
            assertTrue(app.idleUntil(() -> !Globals.recording, 10_000));
            app.idle(1000);
            assertFalse(Globals.recording);
            // Two starts in all: one per motion burst, none for the motion during the second
            // recording.
            assertEquals(2, app.hub.received("start").size());
        }
    }
}
