package nl.zendefen.smartpano;


import android.app.Application;

import com.google.gson.Gson;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.activities.MainActivityKt;
import nl.zendefen.smartpano.launch.DeviceHost;
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorkerConfig;
import nl.zendefen.stubs.hub.StandInHub;
import nl.zendefen.stubs.netmgr.StandInNetworkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app started as the start (DeviceStart) starts it, for the tests of its jobs: the device files with the given
 * config entries, the stand-in hub and network manager, the host's part, the launcher activity. The main looper is
 * idled in step with the clock. The device's own config file is put back on close.
 */
public class AppRun implements AutoCloseable {
    public static final String WORKER = "smartpanovideo";

    public final StandInHub hub;
    public final StandInNetworkManager netmgr;
    public final ActivityController<MainActivity> activity;
    private final byte[] deviceConfig;
    private final FileChannel lockFile;
    private final FileLock lock;

    public static AppRun start(Path folder, Object... configEntries) throws Exception {
        return new AppRun(folder, configEntries);
    }

    private AppRun(Path folder, Object... configEntries) throws Exception {
        // One app at a time on this machine: the device files and the ports are the machine's.
        lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "smartpano-apprun.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = lockFile.lock();
        Path config = Paths.get(DeviceHost.CONFIG);
        deviceConfig = Files.exists(config) ? Files.readAllBytes(config) : null;
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("mms_endpoint", "http://localhost:3000");
        entries.put("legacy-graphics", true);
        for (int i = 0; i < configEntries.length; i += 2) entries.put((String) configEntries[i], configEntries[i + 1]);
        Files.createDirectories(config.getParent());
        Files.write(config, new Gson().toJson(entries).getBytes(StandardCharsets.UTF_8));
        DeviceHost.prepareDevice();
        // a new run is a new process: the app loads its config afresh (a run before in this JVM loaded its own)
        ReflectionHelpers.setStaticField(SmartPanoVideoWorkerConfig.class, "globalInstance", null);

        hub = new StandInHub(folder.resolve("hub"), folder.resolve("apks"));
        hub.start("localhost", 3000);
        netmgr = new StandInNetworkManager(300, "127.0.0.3");
        netmgr.start(3100);
        Application app = RuntimeEnvironment.getApplication();
        activity = DeviceHost.launch(app);
    }

    /** Runs the main looper in step with the clock until the condition holds; false after the timeout. */
    public boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            DeviceHost.idleMainLooper(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    public void idle(long millis) throws InterruptedException {
        idleUntil(() -> false, millis);
    }

    /** Waits until the worker registered at the hub. */
    public boolean registered() throws InterruptedException {
        return idleUntil(() -> hub.registrations().containsKey(WORKER), 20_000);
    }

    @Override
    public void close() throws Exception {
        activity.pause().stop().destroy();
        RecorderService service = MainActivityKt.getRecorderService();
        if (service != null) {
            // the app's process ends with the run: its hub connection goes with it
            service.destroyMMS();
            service.onDestroy();
        }
        hub.stop();
        netmgr.stop();
        Path config = Paths.get(DeviceHost.CONFIG);
        if (deviceConfig != null) Files.write(config, deviceConfig);
        else Files.deleteIfExists(config);
        lock.release();
        lockFile.close();
    }
}
