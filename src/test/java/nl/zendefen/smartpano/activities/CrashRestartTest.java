/*
 * Checks the app's default uncaught-exception handler. An exception from another thread sets no
 * relaunch alarm. A main-thread crash kills the process, ends in DeviceHost.AppExit and schedules
 * a relaunch; a second crash within a minute keeps that time. Once the stored last restart is
 * moved back 61 s, a new crash schedules a later relaunch.
 */
package nl.zendefen.smartpano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

import nl.zendefen.smartpano.Alarms;
import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.launch.DeviceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMainThreadCrashRestartsTheAppAtMostOnceAMinute() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            assertTrue(app.registered());
            // the runtime hands an uncaught exception to the default handler; the process ends there
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            Thread main = Looper.getMainLooper().getThread();
            // A thread that is not the main looper's thread leaves relaunchAt at 0, with no alarm
            // set.
            handler.uncaughtException(new Thread(), new IllegalStateException("off the main thread"));
            assertEquals(0, Alarms.relaunchAt());

            assertThrows(DeviceHost.AppExit.class, () -> handler.uncaughtException(main, new IllegalStateException("crash")));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            long restart = Alarms.relaunchAt();
            assertTrue(restart > System.currentTimeMillis());
            // The 10 ms pause means a newly scheduled relaunch would get a later time, so the
            // equality below shows that none was scheduled.
            Thread.sleep(10);
            assertThrows(DeviceHost.AppExit.class, () -> handler.uncaughtException(main, new IllegalStateException("again")));
            assertEquals(restart, Alarms.relaunchAt());

            // 61,000 ms is just over a minute; commit writes the preference at once, before the
            // handler reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences("crash_restart", Context.MODE_PRIVATE).edit()
                    .putLong("last_restart_ms", System.currentTimeMillis() - 61_000).commit();
            assertThrows(DeviceHost.AppExit.class, () -> handler.uncaughtException(main, new IllegalStateException("later")));
            assertTrue(Alarms.relaunchAt() > restart);
        }
    }
}
