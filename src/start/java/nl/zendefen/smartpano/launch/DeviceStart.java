/*
 * The start: runs the app as the camera would, under Robolectric (its host here). It puts the device files in
 * place (the app's zendefen.config pointing at the stand-in hub, /efs/param.txt from stubs/device, the storage
 * folders), starts the stand-in hub and network manager, lets the host create RecorderService for the app's
 * bindService, launches the manifest's launcher activity and keeps the main looper running in step with the
 * clock. It takes typed commands for what a person does on the device (see HELP); lines starting with "hub "
 * go to the stand-in hub. Started by `mvn -B -q test-compile exec:exec@start`, which puts stubs/bin first on
 * PATH and the native stand-ins on java.library.path.
 */
package nl.zendefen.smartpano.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)

public class DeviceStart {
    static final String HELP = "commands: tap <view id> | menu <item id> | button positive|negative|neutral | back"
            + " | screen | shot <file.png> | hub <hub command> | quit";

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
            printNewToasts();
            if (command == null || command.isEmpty()) continue;
            if (command.equals("quit")) break;
            try {
                handle(command);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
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
                if (view == null) System.out.println("! no view " + arg);
                else view.performClick();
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
                    if (top.isFinishing() && screens.size() > 1) screens.pop().pause().stop().destroy();
                }
                break;
            }
            case "screen":
                printScreen(top);
                break;
            case "shot": {
                View root = top.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(new File(arg))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                break;
            }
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
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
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
        screens.peek().pause();
        screens.push(Robolectric.buildActivity(type, next).setup());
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
