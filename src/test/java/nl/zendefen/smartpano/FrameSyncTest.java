/*
 * Runs the whole app while the camera reports a lasting lens spread and checks the escalation end
 * to end. Telemetry reports the lenses out of sync and the cameras are reopened until the app
 * schedules its own relaunch. The restart is then reported and logged with reason frame-sync, and
 * the process is killed with exit status 10.
 */
package nl.zendefen.smartpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.pi.pano.PilotSDK;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.watchdog.RestartLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FrameSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lensesOutOfSyncReopenTheCamerasThenRestartTheApp() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            assertTrue(app.registered());
            // from here on the camera's lenses drift apart: each frame reports a 40 ms spread
            PilotSDK.lensSpreadNs = 40_000_000;

            // each reopen waits for the camera's answer (else 30 s): three of them, then the restart
            Set<String> told = ConcurrentHashMap.newKeySet();
            // Telemetry holds only the current message, so each poll stores it in a set; otherwise
            // the short-lived sync message could be missed before the relaunch alarm appears.
            assertTrue(app.idleUntil(() -> {
                told.add(String.valueOf(app.hub.telemetry().get(AppRun.WORKER)));
                return Alarms.relaunchAt() > 0;
            }, 40_000));
            // The field is static, so it is reset here to keep the spread from carrying into later
            // tests in the same JVM.
            PilotSDK.lensSpreadNs = 0;
            assertTrue(told.stream().anyMatch(m -> m.contains("Camera lenses out of sync")));
            assertTrue(app.hub.await(() -> String.valueOf(app.hub.telemetry().get(AppRun.WORKER)).contains("Video app restarts"), 5000));
            assertEquals("frame-sync", RestartLog.Companion.of(RuntimeEnvironment.getApplication().getFilesDir()).entries().get(0).getReason());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertEquals(10, DeviceHost.lastExit().status);
        }
    }
}
