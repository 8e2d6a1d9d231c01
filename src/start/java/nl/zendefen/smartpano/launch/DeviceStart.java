/*
 * The start: runs the app as the camera would, under Robolectric (its host here). It puts the device files in
 * place (the app's zendefen.config pointing at the stand-in hub, /efs/param.txt from stubs/device, the storage
 * folders), starts the stand-in hub and network manager, lets the host create RecorderService for the app's
 * bindService, launches the manifest's launcher activity and keeps the main looper running in step with the
 * clock. It takes typed commands for what a person does on the device and for what the camera's hardware and the
 * apps beside the app give it (see HELP); lines starting with "hub " go to the stand-in hub. Started by
 * `mvn -B -q test-compile exec:exec@start`, which puts stubs/bin first on PATH and the native stand-ins on
 * java.library.path.
 */
package nl.zendefen.smartpano.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.pi.pano.PilotSDK;

import nl.zendefen.smartpano.RecorderService;
import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.activities.MainActivityKt;
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorkerConfig;
import nl.zendefen.stubs.hub.StandInHub;
import nl.zendefen.stubs.netmgr.StandInNetworkManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)

public class DeviceStart {
    static final String HELP = "commands: tap <view id or text> | menu <item id> | button positive|negative|neutral | back"
            + " | screen | gps <lat> <lon> [alt] | nmea <sentence> | sensor gyro|acc|rot <values...>"
            + " | broadcast <source> <lat> <lon> | lenses <spread ms> | hub <hub command> | quit";

    // The test below runs in Robolectric's class loader: main hands it the command queue and the hub's command
    // handler as JDK types, through the system properties.
    static final String COMMANDS = "smartpano.start.commands", HUB = "smartpano.start.hub";

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The host's part: the runtime reports itself as Android's, as on the device (the pom does the same for the tests).
        System.setProperty("java.vendor.url", DeviceHost.ANDROID_VENDOR_URL);
        URI endpoint = URI.create(DeviceHost.prepareDevice());
        StandInHub hub = new StandInHub();
        hub.start(endpoint.getHost(), endpoint.getPort());
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        System.getProperties().put(COMMANDS, commands);
        System.getProperties().put(HUB, (Consumer<String>) line -> {
            try {
                hub.command(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        });
        StandInNetworkManager netmgr = new StandInNetworkManager(3000, null);
        netmgr.start(3100);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) commands.add(line.trim());
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "commands");
        reader.setDaemon(true);
        reader.start();
        Result result = JUnitCore.runClasses(DeviceStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        hub.stop();
        netmgr.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int toasts;
    private DeviceHost.AppExit exit;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        BlockingQueue<String> commands = (BlockingQueue<String>) System.getProperties().get(COMMANDS);
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        screens.push(DeviceHost.launch(app));
        System.out.println(HELP);

        long last = System.nanoTime();
        while (true) {
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            DeviceHost.idleMainLooper(Duration.ofNanos(now - last));
            last = now;
            if (DeviceHost.lastExit() != exit) {
                exit = DeviceHost.lastExit();
                restart(app);
            }
            openStartedActivity(app);
            closeFinishedScreen();
            printNewToasts();
            if (command == null || command.isEmpty()) continue;
            if (command.equals("quit")) break;
            try {
                handle(command);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        closeScreens();
        RecorderService service = MainActivityKt.getRecorderService();
        if (service != null) service.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private void handle(String command) throws Exception {
        String[] w = command.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        Activity top = screens.peek().get();
        switch (w[0]) {
            case "tap": {
                View view = findView(top, arg);
                if (view != null) view.performClick();
                else if (!tapText(top, arg)) System.out.println("! no view " + arg + ", and no view shows that text");
                break;
            }
            case "menu": {
                Menu menu = new PopupMenu(top, top.getWindow().getDecorView()).getMenu();
                top.onCreateOptionsMenu(menu);
                MenuItem item = menu.findItem(id(top, arg));
                if (item == null) System.out.println("! no menu item " + arg);
                else top.onOptionsItemSelected(item);
                break;
            }
            case "button": {
                int which = arg.equals("positive") ? -1 : arg.equals("negative") ? -2 : -3;
                Dialog dialog = ShadowDialog.getLatestDialog();
                View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                        : dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : null;
                if (button == null || !dialog.isShowing()) System.out.println("! no dialog button " + arg);
                else button.performClick();
                break;
            }
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    top.onBackPressed();
                    closeFinishedScreen();
                }
                break;
            }
            case "screen":
                printScreen(top);
                break;
            // what the camera's hardware and the apps beside this one give the app
            case "gps": {
                String[] v = arg.split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(v[0]));
                fix.setLongitude(Double.parseDouble(v[1]));
                if (v.length > 2) fix.setAltitude(Double.parseDouble(v[2]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) top.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            }
            case "nmea":
                shadowOf((LocationManager) top.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage(arg, System.currentTimeMillis());
                break;
            case "sensor": {
                String[] v = arg.split("\\s+");
                int type = v[0].equals("gyro") ? Sensor.TYPE_GYROSCOPE : v[0].equals("acc") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_ROTATION_VECTOR;
                float[] values = new float[v.length - 1];
                for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(v[i + 1]);
                SensorManager sensors = (SensorManager) top.getSystemService(Context.SENSOR_SERVICE);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                break;
            }
            case "broadcast": {
                // as the serial logger sends it
                String[] v = arg.split("\\s+");
                top.getApplicationContext().sendBroadcast(new Intent("smdgpsbroadcast").putExtra("worker_id", v[0])
                        .putExtra("gps_latitude", Float.parseFloat(v[1])).putExtra("gps_longitude", Float.parseFloat(v[2]))
                        .putExtra("gps_fix_quality", 4).putExtra("utc_millis", System.currentTimeMillis()));
                break;
            }
            case "lenses":
                PilotSDK.lensSpreadNs = (long) (Double.parseDouble(arg) * 1_000_000);
                break;
            case "hub":
                ((Consumer<String>) System.getProperties().get(HUB)).accept(arg);
                break;
            default:
                System.out.println(HELP);
        }
    }

    /**
     * The app ended its process (DeviceHost.AppExit): as on the device its screens, service and hub connection go,
     * and the alarm it set for MainActivity starts it again.
     */
    @SuppressWarnings("unchecked")
    private void restart(Application app) {
        closeScreens();
        RecorderService service = MainActivityKt.getRecorderService();
        if (service != null) {
            service.destroyMMS();
            service.onDestroy();
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isActivityIntent()) {
                alarms.cancel(alarm.operation);
                System.out.println("[host] the alarm starts " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
                ReflectionHelpers.setStaticField(SmartPanoVideoWorkerConfig.class, "globalInstance", null);
                screens.push(DeviceHost.launch(app));
                return;
            }
        }
        System.out.println("[host] no alarm starts the app again: quit");
        ((BlockingQueue<String>) System.getProperties().get(COMMANDS)).add("quit");
    }

    /** An activity that the app started (settings, connect screen) comes up as Android would bring it up. */
    private void openStartedActivity(Application app) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        if (type == MainActivity.class) return;
        screens.peek().pause().stop();
        screens.push(Robolectric.buildActivity(type, next).setup());
    }

    /** Closes every screen: the top one from resumed, those below it from stopped (openStartedActivity stopped them). */
    private void closeScreens() {
        if (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        while (!screens.isEmpty()) screens.pop().destroy();
    }

    /** The top screen finished (back, its own finish()): as on Android it goes, and the screen below comes back. */
    private void closeFinishedScreen() {
        if (screens.size() < 2 || !screens.peek().get().isFinishing()) return;
        ActivityController<? extends Activity> finished = screens.pop().pause();
        screens.peek().restart().resume();
        finished.stop().destroy();
    }

    private void printNewToasts() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The view in the showing dialog (a sheet, a confirmation) first, else in the screen. */
    private static View findView(Activity activity, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.findViewById(id(activity, name));
            if (view != null) return view;
        }
        return activity.findViewById(id(activity, name));
    }

    /**
     * Clicks, as a finger would, the visible view that shows this text, in the showing dialog first, else in the
     * screen: the entry of a dialog's list, else the clickable view that holds it (a settings row, a button).
     */
    private static boolean tapText(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View shown = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
        if (shown == null) shown = withText(activity.getWindow().getDecorView(), text);
        if (shown == null) return false;
        View view = shown;
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return true;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        return true;
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void printScreen(Activity activity) {
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle());
        dump(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            dump(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + (name.isEmpty() ? "" : "#" + name + " ") + "\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
