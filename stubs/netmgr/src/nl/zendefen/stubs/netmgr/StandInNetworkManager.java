/*
 * Stand-in for the device's network-manager daemon (http://127.0.0.1:3100), which switches the camera's
 * Wi-Fi between client mode and hotspot. It keeps the daemon's state and serves the calls the app makes:
 * GET /status, POST /wifi/connect, POST /hotspot/start (busy for switchMillis, then the new mode; the call
 * returns when the switch is over), PATCH /config {"enabled": ...}, POST /config/reset (back to the default
 * config: management off, as the app's sheet expects). It switches no real network. With switching off
 * (setSwitching(false)) a switch is refused and the mode never changes.
 * Run: java -cp <test class path> nl.zendefen.stubs.netmgr.StandInNetworkManager [port] [switchMillis]
 */
package nl.zendefen.stubs.netmgr;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInNetworkManager {
    private static final String CLIENT_IP = "127.0.0.1";
    private static final String HOTSPOT_IP = "127.0.0.2";

    private final Gson gson = new Gson();
    private final long switchMillis;
    private HttpServer server;
    private volatile boolean switching = true;

    private boolean enabled;
    private String mode;
    private boolean busy;
    private final String eth0Ip;

    public StandInNetworkManager(long switchMillis, String eth0Ip) {
        this.switchMillis = switchMillis;
        this.eth0Ip = eth0Ip;
        enabled = true;
        mode = "client";
    }

    private synchronized void reset() {
        enabled = false;
    }

    public void setSwitching(boolean works) {
        switching = works;
    }

    public synchronized Map<String, Object> status() {
        Map<String, Object> s = new LinkedHashMap<>();
        boolean client = !"hotspot".equals(mode);
        s.put("enabled", enabled);
        s.put("mode", mode);
        s.put("busy", busy);
        s.put("connectivity", client && !busy);
        s.put("wlan0_ip", busy ? null : (client ? CLIENT_IP : HOTSPOT_IP));
        s.put("eth0_ip", eth0Ip);
        s.put("wpa_state", client && !busy ? "COMPLETED" : "DISCONNECTED");
        return s;
    }

    /** Switches to the mode; returns whether it got there. */
    private boolean switchTo(String target) throws InterruptedException {
        synchronized (this) {
            if (!enabled) return false;
            if (!switching) return false;
            busy = true;
        }
        Thread.sleep(switchMillis);
        synchronized (this) {
            mode = target;
            busy = false;
        }
        return true;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[netmgr] listening on 127.0.0.1:" + port);
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Object reply;
        int code = 200;
        try {
            switch (call) {
                case "GET /status":
                    reply = status();
                    break;
                case "POST /wifi/connect":
                    reply = ok(switchTo("client"));
                    break;
                case "POST /hotspot/start":
                    reply = ok(switchTo("hotspot"));
                    break;
                case "PATCH /config":
                    JsonObject body = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                    synchronized (this) {
                        enabled = body.get("enabled").getAsBoolean();
                    }
                    reply = ok(true);
                    break;
                case "POST /config/reset":
                    reset();
                    reply = ok(true);
                    break;
                default:
                    code = 404;
                    reply = ok(false);
            }
        } catch (Exception e) {
            code = 400;
            reply = ok(false);
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        if (!call.equals("GET /status")) System.out.println("[netmgr] " + call + " -> " + code + " " + gson.toJson(reply));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, Object> ok(boolean ok) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", ok);
        return m;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3100;
        long switchMillis = args.length > 1 ? Long.parseLong(args[1]) : 3000;
        new StandInNetworkManager(switchMillis, null).start(port);
    }
}
