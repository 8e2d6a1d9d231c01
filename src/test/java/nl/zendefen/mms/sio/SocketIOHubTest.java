package nl.zendefen.mms.sio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.zendefen.mms.actions.CallbackAction;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.configuration.configfiles.SerializableMMSConfigFile;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.MMSDefaultActionsConfig;
import nl.zendefen.mms.core.WorkerBase;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZNode;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;
import nl.zendefen.mms.settings.adapters.BooleanAdapter;
import nl.zendefen.mms.settings.adapters.IntAdapter;
import nl.zendefen.mms.settings.properties.SimpleProperty;
import nl.zendefen.stubs.hub.StandInHub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A small worker connected through SocketIOHub to the stand-in hub on loopback. Under Robolectric,
 * as every test that reaches the native Logger.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketIOHubTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled on the connection's threads and read by the test with timed polls, so a blocking
     * queue.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private static StandInHub server;
    private static int port;
    private static int workers;
    /**
     * workers is static, so each test gets a new id, w1, w2 and so on, and a registration left on
     * the shared hub from an earlier test can't satisfy the wait in connect().
     */
    private final String id = "w" + ++workers;
    private TestWorker worker;
    private IHub hub;
    private File configFile;

    class TestWorker extends WorkerBase {
        /**
         * An int setting from 0 to 10 in steps of 1, starting at 3; the registration test expects
         * these numbers as strings.
         */
        final SimpleProperty<Integer> count = new SimpleProperty<>("count", "Count", "", new IntAdapter(0, 10, 1), 3);
        final PTZController ptz = new PTZController();

        TestWorker(MMSConfiguration cfg) {
            super(cfg, "Test", new MMSDefaultActionsConfig());
            mms_properties.add(count);
            // A read-only on/off setting, registered as "On" with the params On and Off, which the
            // hub's attempt to set is refused.
            SimpleProperty<Boolean> mode = new SimpleProperty<>("mode", "Mode", "", BooleanAdapter.newOnOff(), true);
            mode.setIsReadOnly(true);
            mms_properties.add(mode);
            mms_actions.add(new CallbackAction("beep", "Beep", "", args -> calls.add("beep " + args.getByKey("volume"))));
            config_files.add(new SerializableMMSConfigFile(cfg));
            // The node's token includes the worker's id, so the hub's PTZ stop for "cam-" plus the
            // id reaches this worker only.
            ptz.registerNode(ptzNode("cam-" + id));
        }

        @Override
        public PTZController getPTZController() {
            return ptz;
        }

        @Override
        protected boolean requestsDedicatedTelemetryThread() {
            // The registration test waits for the telemetry this thread sends every 100 ms, as set
            // in connect().
            return true;
        }

        @Override
        public void startRecording(RecordingParameters params) {
            // The dispatch test expects an empty label here, so the call reads "start", two spaces
            // and the timestamp.
            calls.add("start " + params.getLabel() + " " + params.getTimestamp());
        }

        @Override
        public void stopRecording() {
            calls.add("stop");
        }

        boolean previewDue() {
            return getShouldSendPreview();
        }

        void preview(byte[] jpeg) {
            sendPreview(ByteBuffer.wrap(jpeg), jpeg.length);
        }
    }

    /** A PTZ node that records the moves it is asked for. */
    private IPTZNode ptzNode(String token) {
        // The getters answer with fixed values; every other method records "ptz" and its name and
        // returns null, as moveStop does for the dispatch test.
        return (IPTZNode) Proxy.newProxyInstance(IPTZNode.class.getClassLoader(), new Class<?>[] {IPTZNode.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getToken": case "getName": return token;
                case "getMaxPresets": return 0;
                case "getDefaultTimeout": return 0.0;
                case "getDefaultSpeed": return new PTZSpeed();
                default: calls.add("ptz " + m.getName()); return null;
            }
        });
    }

    @BeforeClass
    public static void startHub() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new StandInHub();
        server.start(port);
    }

    @AfterClass
    public static void stopHub() {
        server.stop();
    }

    @Before
    public void connect() throws Exception {
        MMSConfiguration cfg = new MMSConfiguration();
        cfg.setMMSWorkerId(id);
        cfg.setMMSTelemetryIntervalMillis(100);
        configFile = new File(tmp.getRoot(), "worker.json");
        // Saved before the worker is built: the registration lists this file as worker.json, and a
        // configuration update from the hub rewrites it.
        cfg.save(configFile.getPath(), false, "  ", true);
        worker = new TestWorker(cfg);
        hub = new SocketIOHubFactory("http://localhost:" + port).createHub(worker);
        // Each test starts only once the hub has this worker's registration, waiting at most 10
        // seconds.
        assertTrue(server.await(() -> server.registrations().containsKey(id), 10_000));
    }

    @After
    public void disconnect() {
        hub.disconnect();
        worker.stop();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(Object list, String key, String value) {
        for (Map<String, Object> item : (List<Map<String, Object>>) list)
            if (value.equals(item.get(key)))
                return item;
        throw new AssertionError(value + " not in " + list);
    }

    @Test
    public void registersSettingsActionsConfigFilesAndCapabilities() throws Exception {
        Map<String, Object> registration = server.registrations().get(id);

        // Every property value arrives as a string, the limits and read_only included.
        assertEquals(Map.of("min", "0", "max", "10", "step", "1", "read_only", "false", "value", "3"),
                find(registration.get("settings"), "name", "count").get("properties"));
        assertEquals(Map.of("params", List.of("On", "Off"), "read_only", "true", "value", "On"),
                find(registration.get("settings"), "name", "mode").get("properties"));
        Set<Object> actions = new HashSet<>();
        for (Map<?, ?> action : (List<Map<?, ?>>) registration.get("actions"))
            actions.add(action.get("event"));
        // TestWorker adds only beep; the other four come with the worker base it builds on.
        assertEquals(Set.of("beep", "kill", "stop", "restart", "restart_process"), actions);
        assertEquals(List.of(Map.of("name", "worker.json", "file_name", "worker.json")), registration.get("configuration_files"));
        assertEquals(List.of("ptz"), registration.get("capabilities"));

        // the worker's own telemetry thread
        assertTrue(server.await(() -> server.telemetry().containsKey(id), 5_000));
    }

    @Test
    public void appliesASettingAndRejectsABadValue() throws Exception {
        // An accepted value is answered with ok true and applied to the property at once.
        assertEquals(Map.of("ok", true), server.sendSetting(id, "count", "7"));
        assertEquals(Integer.valueOf(7), worker.count.getValue());

        // "seven" isn't an integer: the answer has ok false and names the setting and this
        // worker's id under rejected, and the count keeps its 7.
        Map<?, ?> answer = (Map<?, ?>) server.sendSetting(id, "count", "seven");
        assertEquals(false, answer.get("ok"));
        assertEquals(id, find(answer.get("rejected"), "setting", "count").get("device_id"));
        assertEquals(Integer.valueOf(7), worker.count.getValue());
        assertEquals(false, ((Map<?, ?>) server.sendSetting(id, "mode", "Off")).get("ok"));
    }

    @Test
    public void dispatchesEachEventToTheCallOfItsNamespace() throws Exception {
        // the worker asks, the hub starts every worker
        worker.getHub().startRecording();
        // Two spaces because the label is empty, then a timestamp of six digits, an underscore and
        // six more.
        assertTrue(calls.poll(5, TimeUnit.SECONDS).matches("start  \\d{6}_\\d{6}"));

        server.ptzStop("cam-" + id);
        // moveStop falls to the proxy's default branch, which records it.
        assertEquals("ptz moveStop", calls.poll(5, TimeUnit.SECONDS));
        server.stopRecording();
        assertEquals("stop", calls.poll(5, TimeUnit.SECONDS));
        server.sendAction(id, "beep", Map.of("volume", "3"));
        assertEquals("beep 3", calls.poll(5, TimeUnit.SECONDS));
        // Each event gave exactly one call and nothing came twice.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void writesAConfigurationUpdateAndPacesRequestedPreviews() throws Exception {
        server.sendConfiguration(id, "worker.json", "{\"mms_worker_group_id\":\"B\"}");
        // The file is read only after the worker has answered, so the write is done by then.
        assertTrue(server.await(() -> !server.received("update_configuration_response").isEmpty(), 5_000));
        assertEquals("{\"mms_worker_group_id\":\"B\"}", Files.readString(configFile.toPath()));

        // No preview is due until the hub asks for one.
        assertFalse(worker.previewDue());
        server.startPreview(64, 32, 1);
        long end = System.currentTimeMillis() + 5_000;
        // Waits at most five seconds for the request to arrive; the assert fails the test once
        // that time is up.
        while (!worker.previewDue())
            assertTrue(System.currentTimeMillis() < end);
        worker.preview(new byte[] {1, 2, 3});
        assertTrue(server.await(() -> server.previewCount(id) == 1, 5_000));
        // Right after sending one preview the next isn't due yet, which is how the previews are
        // paced.
        assertFalse(worker.previewDue());
    }
}
