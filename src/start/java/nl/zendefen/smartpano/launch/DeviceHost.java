/*
 * The host's part of running the app under Robolectric, shared by the start (DeviceStart) and the tests:
 * the device's files and folders on this machine, and what Android and the camera's hardware give the app
 * (its motion sensors, its location permissions, a charged battery, the storage figures of the recording root, its
 * Wi-Fi address, the RecorderService that bindService binds, an H.264 encoder, an MP4 muxer and the planes of
 * ImageReader images: HostVideoEncoder, HostMediaMuxer, HostImageReader; EGL and GL ES for the GLES stack:
 * com.google.android.gles_jni.EGLImpl, HostGles), and its JVM kept when the app ends its process.
 */
package nl.zendefen.smartpano.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;

import nl.zendefen.android.platform.AndroidPlatform;
import nl.zendefen.smartpano.RecorderService;
import nl.zendefen.smartpano.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

public class DeviceHost {
    public static final String CONFIG = "/storage/self/primary/setting/zendefen.config";
    public static final String REC_ROOT = "/mnt/MMSdata";
    public static final String ANDROID_VENDOR_URL = "http://www.android.com/";

    /** Creates the device's folders and files where missing; returns the hub endpoint of the app's config. */
    public static String prepareDevice() throws Exception {
        for (String dir : new String[] {"/storage/self/primary/setting", "/storage/self/primary/logging", REC_ROOT, "/efs"}) {
            Files.createDirectories(Paths.get(dir));
        }
        Path param = Paths.get("/efs/param.txt");
        if (!Files.exists(param)) Files.copy(Paths.get("stubs/device/efs/param.txt"), param);
        Path config = Paths.get(CONFIG);
        if (!Files.exists(config)) {
            // the app's legacy graphics keep the GLES stack (and the live streams) out
            Files.write(config, "{\"mms_endpoint\": \"http://localhost:3000\", \"legacy-graphics\": true}\n".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(config), StandardCharsets.UTF_8)).getAsJsonObject();
        return json.has("mms_endpoint") ? json.get("mms_endpoint").getAsString() : "http://localhost:3000";
    }

    /**
     * Gives the app the device's hardware and launches the launcher activity; once it asked to bind RecorderService,
     * the host creates the service and hands its binder on, as Android does.
     */
    public static ActivityController<MainActivity> launch(Application app) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        registerStorage(REC_ROOT);
        // the location permissions of its manifest, which the camera grants the app it ships with
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the device's Wi-Fi address (127.0.0.1 here)
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        HostVideoEncoder.install();

        interceptAppExit();

        // Robolectric needs the binder before the activity binds, so the service object exists first; its platform
        // context is the one MainActivity sets first thing. The service is created after, in Android's order.
        AndroidPlatform.setContext(app);
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                service.get().new RecorderBinder());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        service.create().get().onBind(new Intent(app, RecorderService.class));
        return main.start().postCreate(null).resume().visible();
    }

    /** What the host does in place of ending the app's process: the caller gets this, nothing after it runs. */
    public static class AppExit extends SecurityException {
        public final int status;

        AppExit(int status) {
            super("the app ended its process (exit " + status + ")");
            this.status = status;
        }
    }

    private static volatile AppExit lastExit;

    /** The app's last System.exit (restartSelf, the watchdog's restart), or null. */
    public static AppExit lastExit() {
        return lastExit;
    }

    /**
     * On the device System.exit ends the app's process (an alarm then starts it again); here it would end the JVM
     * that hosts the app, the tests and the stand-ins. So an exit the app's code asks for throws AppExit to its
     * caller instead; any other exit (the JVM's own end) goes ahead. Java 17 still lets a security manager be
     * set at run time (deprecated); it checks no other permission.
     */
    @SuppressWarnings("removal")
    static synchronized void interceptAppExit() {
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (Class<?> c : getClassContext()) {
                    if (c.getName().startsWith("nl.zendefen.") && !c.getName().startsWith(DeviceHost.class.getPackage().getName())) {
                        lastExit = new AppExit(status);
                        System.out.println("[host] " + lastExit.getMessage() + ", called from " + c.getName());
                        throw lastExit;
                    }
                }
            }
        });
    }

    /** StatFs of a folder gives this machine's figures for it, as the device's would. */
    public static void registerStorage(String path) {
        File folder = new File(path);
        long block = 4096;
        ShadowStatFs.registerStats(path, (int) Math.min(Integer.MAX_VALUE, folder.getTotalSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, folder.getFreeSpace() / block), (int) Math.min(Integer.MAX_VALUE, folder.getUsableSpace() / block));
    }

    /** Runs the main looper's due work over the given time; an exit the app asked for there (lastExit() has it) ends only that work. */
    public static void idleMainLooper(Duration time) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(time);
        } catch (RuntimeException e) {
            if (!(e instanceof AppExit || e.getCause() instanceof AppExit)) throw e;
        }
    }
}
