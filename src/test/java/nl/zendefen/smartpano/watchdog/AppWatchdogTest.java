/*
 * Runs AppWatchdog under Robolectric. Its first alarm must be over 25 s ahead, firing it with the
 * process list untouched starts no activity, and stop removes the alarm. With the process list
 * emptied, sending the kept PendingIntent starts MainActivity five times, the sixth send starts
 * nothing, and the restart log holds five entries. After clearing that log and dating the package
 * update 10 s back, a send starts nothing and re-arms the alarm 50 to 55 s ahead.
 */
package nl.zendefen.smartpano.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import nl.zendefen.smartpano.Alarms;
import nl.zendefen.smartpano.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The watchdog as MainActivity starts it: its alarm reaches WatchdogReceiver through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppWatchdogTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The alarm goes off: its broadcast is delivered on the main looper. */
    private Intent goOff(PendingIntent alarm) throws Exception {
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it.
        // The result is the next started activity, or null if the receiver started none.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void theAlarmStartsTheAppWhenItsProcessIsGoneWithinTheLimitAndNotRightAfterAnUpdate() throws Exception {
        AppWatchdog.INSTANCE.start(context);
        // Polls for up to 5 s until the alarm is scheduled, rather than expecting it the moment
        // start returns.
        long end = System.currentTimeMillis() + 5000;
        while (Alarms.broadcast(AppWatchdog.ACTION) == null && System.currentTimeMillis() < end) Thread.sleep(10);
        ScheduledAlarm armed = Alarms.broadcast(AppWatchdog.ACTION);
        assertNotNull(armed);
        assertTrue(armed.triggerAtTime > SystemClock.elapsedRealtime() + 25_000);
        // The PendingIntent is kept so the alarm can still be sent after stop has cancelled it.
        PendingIntent alarm = armed.operation;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(armed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedActivity()); // the app runs
        AppWatchdog.INSTANCE.stop(context);
        assertNull(Alarms.broadcast(AppWatchdog.ACTION));

        // the process is gone: started again, at most 5 times an hour
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app's process look gone to the receiver.
        shadowOf(activities).setProcesses(List.of());
        for (int i = 0; i < 5; i++) {
            assertEquals(MainActivity.class.getName(), goOff(alarm).getComponent().getClassName());
        }
        // The sixth send, within the same hour, starts nothing.
        assertNull(goOff(alarm));
        assertEquals(5, RestartLog.Companion.of(context.getFilesDir()).entries().size());

        // just updated: not started, looked at again after the quiet time
        new java.io.File(context.getFilesDir(), "auto_restarts.txt").delete();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime =
                System.currentTimeMillis() - 10_000;
        assertNull(goOff(alarm));
        // Milliseconds until the re-armed alarm, which must fall in (50 000, 55 000].
        long again = Alarms.broadcast(AppWatchdog.ACTION).triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(again > 50_000 && again <= 55_000);
    }
}
