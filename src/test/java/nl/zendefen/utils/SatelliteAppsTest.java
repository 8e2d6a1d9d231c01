/*
 * Starts the app with a serial logger launcher activity registered in Robolectric's package
 * manager. Nothing from other packages may start in the first 5 s after registration, and then,
 * within 10 s, four components must start in a fixed order. An apps_restart action must start the
 * same four again, leave DeviceHost's last exit status at 0 and set a relaunch time in the future.
 */
package nl.zendefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.Alarms;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SatelliteAppsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();

    /** The other apps' services and activities the app started since the last call. */
    private List<String> started() {
        // Drains both of Robolectric's started-intent queues, so each call returns only what
        // started since the previous one. Names use the short "package/.Class" form.
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; ) names.add(i.getComponent().flattenToShortString());
        for (Intent i; (i = shadowOf(context).getNextStartedActivity()) != null; ) names.add(i.getComponent().flattenToShortString());
        // Drops the app's own components, matched as a prefix of its package name.
        names.removeIf(n -> n.startsWith(context.getPackageName()));
        return names;
    }

    @Test
    public void startedAfterLaunchAndRestartedByAppsRestart() throws Exception {
        // the device has the serial logger app, started through its launcher activity
        ComponentName logger = new ComponentName(SatelliteApps.PACKAGE_SERIAL_LOGGER_V2, "nl.zendefen.seriallogger.Main");
        // The activity and its MAIN/LAUNCHER filter together make a launcher-intent lookup for the
        // logger package resolve on this device.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(logger);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(logger, launcher);
        // Services are drained before activities, so the logger activity always comes last,
        // whatever order the app starts them in.
        List<String> all = List.of("com.termux/.mms.MMSService", "nl.zendefen.mms.serial_logger/.SerialService",
                "nl.zendefen.smartpano.management/.service.ManagementService", "nl.zendefen.seriallogger/.Main");

        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            assertTrue(app.registered());
            app.idle(5000);
            // After 5 s idle nothing foreign has started yet, so starting is deferred.
            assertEquals(List.of(), started());
            // peek does not consume the intent, so the following started() still returns it.
            assertTrue(app.idleUntil(() -> shadowOf(context).peekNextStartedService() != null, 10_000));
            assertEquals(all, started());

            // stopped with su/am (stubs/bin), started again, and the app restarts itself
            app.hub.sendAction(AppRun.WORKER, "apps_restart", Map.of());
            // The same four again: sendAction waits for the worker's acknowledgement, so the
            // restart has already happened when it returns.
            assertEquals(all, started());
            assertEquals(0, DeviceHost.lastExit().status);
            assertTrue(Alarms.relaunchAt() > System.currentTimeMillis());
        }
    }
}
