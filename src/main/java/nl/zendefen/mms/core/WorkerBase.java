/*
 * Implements the worker side of IWorker that every worker shares: its identity and group from the
 * MMS configuration, the config files a hub may overwrite, the default actions the
 * MMSDefaultActionsConfig switches on, settings applied to the properties with a rejection per
 * failed setting, preview requests paced by the preview interval, and the telemetry loop. The loop
 * runs in runWorker, or on a thread of its own when the worker asks for one; stop ends both.
 * Everything a worker may or may not offer (extensions, sub type, PTZ) defaults to nothing;
 * recording is left to subclasses.
 */
package nl.zendefen.mms.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.AutoKeyMapWrapper;
import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.actions.CallbackAction;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateResult;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyConfigProvider;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyProvider;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyProviderExtension;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyUserExtension;

/**
 * Base class of MMS workers.
 */
public abstract class WorkerBase extends DeviceBase implements IWorker {
    private static final String logtag = "WorkerBase";

    /**
     * The config files the hub may overwrite through update_configuration, keyed by their id.
     */
    protected AutoKeyMapWrapper<String, IConfigFile> config_files = new AutoKeyMapWrapper<>();

    private final MMSConfiguration cfg_mms;
    private final String worker_type;

    /**
     * Guards running and wakes the loop when the worker stops.
     */
    private final Object run_lock = new Object();
    private boolean running = true;
    private WorkerReturn worker_return = WorkerReturn.SUCCESS;
    private Thread telemetry_thread;

    /**
     * Null while no preview is requested.
     */
    private volatile PreviewRequestParameters preview_request;
    private long preview_last_millis;

    public WorkerBase(MMSConfiguration cfg, String type, MMSDefaultActionsConfig actionscfg) {
        super(cfg.getMMSWorkerId(), cfg.getMMSDisplayName(), cfg.getMMSConfigUrl());
        this.cfg_mms = cfg;
        this.worker_type = Objects.requireNonNull(type);
        setupDefaultActions(actionscfg);
    }

    private void setupDefaultActions(MMSDefaultActionsConfig actionscfg) {
        Map<String, IAction> map = mms_actions.getMap();
        if (actionscfg.kill_enable)
            putAction(map, new CallbackAction("kill", "Kill worker", "Ends the worker", () -> stopWith(WorkerReturn.REQUESTS_EXIT)));
        if (actionscfg.stop_enable)
            putAction(map, new CallbackAction("stop", "Stop worker", "Stops the worker", () -> stopWith(WorkerReturn.SUCCESS)));
        if (actionscfg.restart_enable)
            putAction(map, new CallbackAction("restart", "Restart worker", "Restarts the worker", () -> stopWith(WorkerReturn.REQUESTS_RESTART)));
        if (actionscfg.restart_process_enable)
            putAction(map, new CallbackAction("restart_process", "Restart process", "Restarts the worker's process", () -> stopWith(WorkerReturn.REQUESTS_APP_RESTART)));
        if (actionscfg.save_config_enable)
            putAction(map, new CallbackAction("save_config", "Save configuration", "Saves the worker's configuration to its file", () -> {
                try {
                    cfg_mms.save("   ", true);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }));
    }

    private static void putAction(Map<String, IAction> map, CallbackAction action) {
        action.setShouldConfirm(true);
        map.put(action.getId(), action);
    }

    @Override
    public String getVendor() {
        return worker_type;
    }

    @Override
    public String getType() {
        return worker_type;
    }

    @Override
    public String getGroupId() {
        return cfg_mms.getMMSWorkerGroupId();
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public String getStreamType() {
        return null;
    }

    @Override
    public Set<MMSCapability> getProtocolCapabilities() {
        return null;
    }

    @Override
    public IReadOnlyIndexedCollection<String, IConfigFile> getConfigFiles() {
        return config_files;
    }

    @Override
    public IHttpProxyProvider getHttpProxyExtension() {
        return null;
    }

    @Override
    public IHttpProxyConfigProvider getHttpProxyConfigExtension() {
        return null;
    }

    @Override
    public IMMSRTKProxyProviderExtension getRTKProxyProviderExtension() {
        return null;
    }

    @Override
    public IMMSRTKProxyUserExtension getRTKProxyUserExtension() {
        return null;
    }

    @Override
    public PTZController getPTZController() {
        return null;
    }

    /**
     * Sets the hub of this worker and its sub devices, and starts the telemetry thread when the
     * worker asks for one.
     */
    @Override
    public void setHub(IHub hub) {
        super.setHub(hub);
        for (IDevice device : getSubDevices())
            device.setHub(hub);
        synchronized (run_lock) {
            if (running && telemetry_thread == null && requestsDedicatedTelemetryThread()) {
                telemetry_thread = new Thread(this::runTelemetryThread, "MMS-Telemetry-" + getId());
                telemetry_thread.setDaemon(true);
                telemetry_thread.start();
            }
        }
    }

    @Override
    public void onRegistered() {
        Logger.info(logtag, "Worker " + getId() + " registered with the hub");
        for (IDevice device : getSubDevices())
            device.onRegistered();
    }

    /**
     * Whether telemetry is pushed from a thread of the worker's own, started with the hub, rather
     * than from runWorker.
     */
    protected boolean requestsDedicatedTelemetryThread() {
        return false;
    }

    /**
     * Fills one telemetry report. Subclasses add their entries and call this first or last.
     */
    protected void getTelemetryData(Telemetry telemetry) {
    }

    /**
     * Builds one report with the hub's own entries and sends it, if the hub is connected.
     */
    private void pushTelemetry() {
        IHub currHub = hub;
        if (currHub == null || !currHub.getIsConnected())
            return;
        try {
            Telemetry telemetry = new Telemetry();
            getTelemetryData(telemetry);
            currHub.getHubTelemetry(telemetry);
            currHub.sendTelemetry(telemetry);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to send telemetry! " + ex);
        }
    }

    private void runTelemetryThread() {
        try {
            runLoop(true);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pushes telemetry (if asked) every telemetry interval until the worker stops.
     */
    private WorkerReturn runLoop(boolean push) throws InterruptedException {
        while (true) {
            synchronized (run_lock) {
                if (!running)
                    return worker_return;
                run_lock.wait(Math.max(1, cfg_mms.getMMSTelemetryIntervalMillis()));
                if (!running)
                    return worker_return;
            }
            if (push)
                pushTelemetry();
        }
    }

    @Override
    public WorkerReturn runWorker() throws Exception {
        return runLoop(!requestsDedicatedTelemetryThread());
    }

    private void stopWith(WorkerReturn value) {
        synchronized (run_lock) {
            worker_return = value;
            running = false;
            run_lock.notifyAll();
        }
    }

    @Override
    public void stop() {
        synchronized (run_lock) {
            running = false;
            run_lock.notifyAll();
        }
    }

    @Override
    public void deinit() {
        stop();
    }

    @Override
    public void startPreview(PreviewRequestParameters params) {
        preview_last_millis = 0;
        preview_request = Objects.requireNonNull(params);
    }

    @Override
    public void stopPreview() {
        preview_request = null;
    }

    /**
     * Whether a preview frame is due: a preview was requested, the hub is connected, and both the
     * preview interval and the requested frame rate allow another frame. A true answer takes the
     * slot, so the caller is expected to send the frame.
     */
    protected boolean getShouldSendPreview() {
        PreviewRequestParameters request = preview_request;
        IHub currHub = hub;
        if (request == null || currHub == null || !currHub.getIsConnected())
            return false;
        long interval = cfg_mms.getMMSPreviewIntervalMillis();
        if (request.getMaxFPS() > 0)
            interval = Math.max(interval, 1000 / request.getMaxFPS());
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - preview_last_millis < interval)
                return false;
            preview_last_millis = now;
            return true;
        }
    }

    /**
     * Sends the first count bytes of data as a preview frame.
     */
    protected void sendPreview(ByteBuffer data, int count) {
        IHub currHub = hub;
        if (currHub == null)
            return;
        try {
            currHub.sendPreview(data, count);
        } catch (IOException ex) {
            Logger.error(logtag, "Failed to send preview! " + ex);
        }
    }

    /**
     * Applies each setting to the property of that name on the target device (this worker when
     * the id is empty). A setting that cannot be applied is rejected with its reason, the others
     * still apply.
     */
    @Override
    public SettingsUpdateResult applySettings(SettingsUpdateParameters settings) {
        SettingsUpdateResult result = new SettingsUpdateResult();
        String target = settings.getTargetId();
        IDevice device = target.isEmpty() ? this : findDevice(target);
        for (SettingUpdateParameters setting : settings.getSettings()) {
            try {
                if (device == null)
                    throw new IllegalArgumentException("Unknown device " + target);
                IProperty prop = device.getProperties().getByKey(setting.getName());
                if (prop == null)
                    throw new IllegalArgumentException("Unknown setting " + setting.getName());
                if (prop.getIsReadOnly())
                    throw new IllegalArgumentException("Setting " + setting.getName() + " is read-only");
                prop.setStringValue(setting.getValue());
            } catch (Exception ex) {
                Logger.warning(logtag, "Rejected setting " + setting.getName() + "=" + setting.getValue() + ": " + ex);
                result.addRejection(setting.getName(), target, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }
        return result;
    }

    /**
     * Applies the settings, and throws with the first rejection if any was rejected.
     */
    @Override
    public void updateSettings(SettingsUpdateParameters updateMessage) throws Exception {
        SettingsUpdateResult result = applySettings(updateMessage);
        if (!result.isOk())
            throw new IllegalArgumentException(result.getRejected().get(0).getError());
    }

    /**
     * Writes each update's contents (UTF-8) into the config file of that name, and names this
     * worker in the response. A failed write is logged and the other files are still written.
     */
    @Override
    public void updateConfiguration(ConfigurationUpdate[] updates, ConfigurationUpdateResponse updateResponse) {
        updateResponse.setWorkerSourceId(getId());
        for (ConfigurationUpdate update : updates) {
            String name = update.getMetadata().getID();
            IConfigFile file = config_files.getByKey(name);
            if (file == null) {
                Logger.error(logtag, "Got configuration update for unknown config file " + name);
                continue;
            }
            try {
                byte[] contents = update.getContents().getBytes(StandardCharsets.UTF_8);
                file.writeContents(contents, 0, contents.length);
            } catch (Exception ex) {
                Logger.error(logtag, "Failed to write config file " + name + "! " + ex);
            }
        }
    }

    @Override
    public void pushLightSensorData(LightSensorData lightSensorData) throws Exception {
    }

    @Override
    public void pushNMEAData(String nmeaLine) throws Exception {
    }

    @Override
    public void notifyOfWorkers(IReadOnlyCollection<WorkerRegistration> workerRegistrations) throws Exception {
    }
}
