/*
 * Part of the stand-in MMS hub (stubs/hub): a TCP receiving end on the hub's host that serves each connection on its
 * own thread, storing under its folder; stop() closes the connections too, so the camera sees the hub go away.
 */
package nl.zendefen.stubs.hub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

abstract class TcpReceiver {

    protected final Path folder;
    protected final Consumer<String> print;
    protected final ObjectMapper json = new ObjectMapper();
    private ServerSocket server;
    protected final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    TcpReceiver(Path folder, Consumer<String> print) {
        this.folder = folder.toAbsolutePath().normalize();
        this.print = print;
    }

    /** Listens on host:port; its threads are named after name. */
    void start(String host, int port, String name) throws IOException {
        Files.createDirectories(folder);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    connections.add(s);
                    Thread connection = new Thread(() -> serve(s), name + "-" + s.getPort());
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    void stop() throws IOException {
        if (server != null)
            server.close();
        for (Socket s : connections)
            s.close(); // the camera sees the hub go away
    }

    protected abstract void serve(Socket s);
}
