package nl.zendefen.smartpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.pi.pano.PanoSDKListener;
import com.pi.pano.PiPano;
import com.pi.pano.PilotSDK;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.watchdog.RestartLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FrameSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lensesOutOfSyncReopenTheCamerasThenRestartTheApp() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            assertTrue(app.registered());
            // from here on the frames come as the SDK gives them when its lenses drift apart
            PilotSDK sdk = PilotSDK.getInstance();
            sdk.onPause();
            PanoSDKListener listener = ReflectionHelpers.getField(sdk, "listener");
            ScheduledExecutorService frames = Executors.newSingleThreadScheduledExecutor();
            frames.scheduleAtFixedRate(() -> {
                PiPano.UpdateFrameEvent event = new PiPano.UpdateFrameEvent();
                event.timestamp_ns = System.nanoTime();
                event.timestamp_ms = event.timestamp_ns / 1_000_000;
                event.lens_spread_ns = 40_000_000;
                listener.onPiPanoEncoderSurfaceUpdate(event, true);
            }, 0, 40, TimeUnit.MILLISECONDS);

            // each reopen waits for the camera's answer (else 30 s): three of them, then the restart
            Set<String> told = ConcurrentHashMap.newKeySet();
            assertTrue(app.idleUntil(() -> {
                told.add(String.valueOf(app.hub.telemetry().get(AppRun.WORKER)));
                return Alarms.relaunchAt() > 0;
            }, 40_000));
            frames.shutdownNow();
            assertTrue(told.stream().anyMatch(m -> m.contains("Camera lenses out of sync")));
            assertTrue(app.hub.await(() -> String.valueOf(app.hub.telemetry().get(AppRun.WORKER)).contains("Video app restarts"), 5000));
            assertEquals("frame-sync", RestartLog.Companion.of(RuntimeEnvironment.getApplication().getFilesDir()).entries().get(0).getReason());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertEquals(10, DeviceHost.lastExit().status);
        }
    }
}
