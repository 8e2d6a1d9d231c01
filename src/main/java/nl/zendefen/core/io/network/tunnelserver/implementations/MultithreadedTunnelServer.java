/*
 * Runs TCP port forwarders. Each tunnel listens on a local address; for every accepted connection
 * it opens a new connection to the forward endpoint and pumps bytes both ways on two threads. The
 * server owns a list of tunnels guarded by tunnels_lock, and each tunnel owns a listen thread and
 * a list of clients guarded by clients_lock. Closing flows downward: the server closes each
 * tunnel, and a tunnel closes its listen socket, joins its thread and disconnects its clients.
 * Clients and tunnels remove themselves from their owner's list as they close.
 */
package nl.zendefen.core.io.network.tunnelserver.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.network.tunnelserver.interfaces.ITunnel;
import nl.zendefen.core.io.network.tunnelserver.interfaces.ITunnelClient;
import nl.zendefen.core.io.network.tunnelserver.interfaces.ITunnelServer;
import nl.zendefen.core.io.network.tunnelserver.interfaces.TunnelOptions;
import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.core.io.streams.output.FakeOutputStream;

public class MultithreadedTunnelServer implements ITunnelServer {
    private final static String logtag = "MultithreadedTunnelServer";

    /**
     * Tunnels are added by requestTunnel and removed by Tunnel.close; every access holds
     * tunnels_lock.
     */
    private final ArrayList<Tunnel> tunnels = new ArrayList<>();
    private final Object tunnels_lock = new Object();
    /**
     * Cleared by close under tunnels_lock. Afterwards requestTunnel throws IllegalStateException.
     */
    private boolean active = true;

    /**
     * Picks random ports in the clamped range and keeps trying until one binds on the given host,
     * then returns that port with the trial socket already closed.
     */
    private static int drawRandomListenPort(String host, int listen_port_min, int listen_port_max) throws UnknownHostException {
        // A null host binds on the IPv4 wildcard address.
        InetAddress addr_bind = InetAddress.getByName((host == null) ? "0.0.0.0" : host);
        // Clamping: a maximum that is non-positive or above 65535 becomes 65535, a non-positive
        // minimum becomes 1024, and a minimum above the maximum collapses to the maximum, leaving
        // a single candidate port.
        if(listen_port_max <= 0 || listen_port_max > 65535)
            listen_port_max = 65535; // max TCP port number
        if(listen_port_min <= 0)
            listen_port_min = 1024; // default min port number
        if(listen_port_min > listen_port_max)
            listen_port_min = listen_port_max;
        Random rnd = new Random();
        while(true) {
            // nextFloat lies in [0,1) and the cast truncates. With min 1024, max 65535 and a draw
            // of 0.5, this gives 1024 + 64511 × 0.5 = 33279.5, truncated to 33279.
            int port = (int)(listen_port_min + (listen_port_max - listen_port_min) * rnd.nextFloat());
            try {
                // Trial bind with a backlog of 100, closed immediately. Any failure, such as a
                // port already in use, is swallowed and a new port is drawn.
                ServerSocket sock = new ServerSocket(port, 100, addr_bind);
                sock.close();
                return port;
            } catch(Exception ignored) {}
        }
    }

    @Override
    public ITunnel[] getActiveTunnels() {
        synchronized(tunnels_lock) {
            // toArray with an empty array allocates a correctly sized copy, so callers can iterate
            // it without holding the lock.
            ITunnel[] arr = new ITunnel[0];
            return tunnels.toArray(arr);
        }
    }

    @Override
    public ITunnel requestTunnel(TunnelOptions options) throws IOException {
        Objects.requireNonNull(options);
        // The active check and the add share one lock, so close cannot run between them and miss
        // the new tunnel.
        synchronized (tunnels_lock) {
            if (this.active == false)
                throw new IllegalStateException("MultithreadedTunnelServer has already been shutdown!");
            // The Tunnel constructor binds and starts its thread. If it throws IOException,
            // nothing is added to the list.
            Tunnel tun = new Tunnel(options);
            tunnels.add(tun);
            return tun;
        }
    }

    @Override
    public void close() throws Exception {
        synchronized(tunnels_lock) {
            this.active = false;
        }
        // Iterates over a snapshot because each Tunnel.close removes itself from tunnels while the
        // loop runs.
        ITunnel[] tunnels = getActiveTunnels();
        for(ITunnel t : tunnels)
            t.close();
    }

    private class Tunnel implements ITunnel, Runnable {
        private final static String logtag = "MultithreadedTunnel";

        /**
         * Address every accepted client is forwarded to, resolved once in the constructor.
         */
        private final InetSocketAddress addr_connect;
        /**
         * The address the listen socket actually bound, which includes the drawn port when none
         * was given.
         */
        private final SocketAddress addr_bind;
        private final TunnelOptions options;
        /**
         * Cleared by close before the listen socket is closed, so run can tell a deliberate
         * shutdown from a failure.
         */
        private boolean active = true;
        private ServerSocket listenSock;
        private Thread listenThread;
        /**
         * Clients add themselves here from run and remove themselves in disconnect; every access
         * holds clients_lock.
         */
        private final ArrayList<Client> clients = new ArrayList<>();
        private final Object clients_lock = new Object();

        public Tunnel(TunnelOptions options) throws IOException {
            this.options = options;
            Endpoint listener_ep = options.getListenEndpoint();
            Endpoint fwd_ep = options.getForwardEndpoint();

            addr_connect = new InetSocketAddress(fwd_ep.getHostAddress(), fwd_ep.getPort());

            // Find an available TCP port to listen on, if none was specified
            Integer listen_port = options.getListenEndpoint().getPort();
            // A null listen port means any free port between 1024 and 65535 is drawn.
            if (listen_port == null)
                listen_port = drawRandomListenPort(listener_ep.getHost(), 1024, 65535);

            // Convert to (fixed) Endpoint, with IP or hostname, so operations on this tunnel are consistent:
            Endpoint listen_ep_final = new Endpoint(listener_ep.getHost(), listen_port);

            Logger.debug(logtag, "Attempting to bind to " + listen_ep_final.toString());
            // The backlog of pending connections is options.getMaxClients().
            listenSock = new ServerSocket(listen_port.intValue(), options.getMaxClients(),
                    listen_ep_final.getHostAddress());
            // Set before the thread is created because toString, used as the thread name, prints
            // addr_bind.
            addr_bind = listenSock.getLocalSocketAddress();
            active = true;
            listenThread = new Thread(this, toString());
            listenThread.start();
        }

        @Override public void run() {
            Logger.debug(logtag, "Started listen thread for " + this.toString());
            try {
                while(active) {
                    // Blocks until a connection arrives. When close closes listenSock, this throws
                    // and ends the loop.
                    Socket clientSock = listenSock.accept();
                    SocketAddress remote = clientSock.getRemoteSocketAddress();
                    // Schedule the accepted socket for background IO.
                    Logger.debug(logtag, "Accepted incoming connection from " + remote.toString());
                    Client client_context = null;
                    try {
                        // The Client constructor connects to the target inside this listen thread,
                        // so a slow target delays the next accept.
                        client_context = new Client(clientSock, addr_connect);
                        Logger.debug(logtag, "Setup client context " + client_context.toString());
                        synchronized (clients_lock) {
                            clients.add(client_context);
                        }
                    } catch(Exception ex) {
                        Logger.error(logtag, "Got exception while setting up client context for " +
                                remote + "! " + ex.toString());
                        // dispose the client's connection so it's clear that the connection has been rejected
                        try {
                            // client_context is non-null here only when the failure came after the
                            // Client was constructed. A failing constructor leaves it null, and
                            // only the accepted socket is closed.
                            if(client_context != null)
                                client_context.disconnect();
                            clientSock.close();
                        } catch(Exception disposeEx) {
                            Logger.warning(logtag, "Failed to properly dispose client context! " +
                                    "Sockets may have been left open! " + disposeEx.toString());
                        }
                    }
                }
            } catch(Exception ex) {
                // An exception after close has cleared active is the expected way out of accept,
                // so it is logged at debug level rather than as an error.
                Logger.writeLog(active ? Logger.LogLevel.Error : Logger.LogLevel.DebugInfo, logtag,
                        "Listen thread for " + this.toString() + " exited due to exception " + ex.toString());
            }
            Logger.debug(logtag, "Listen thread for " + this.toString() + " exited");
        }
        @Override public String toString() {
            return "tunnel " + addr_bind + " -> " + addr_connect;
        }
        @Override public SocketAddress getListenAddress() {
            return addr_bind;
        }
        @Override public SocketAddress getConnectAddress() {
            return addr_connect;
        }
        @Override public ITunnelClient[] getConnectedClients() {
            synchronized(clients_lock) {
                ITunnelClient[] arr = new ITunnelClient[0];
                return clients.toArray(arr);
            }
        }
        @Override public boolean isOpen() {
            // Requires the flag, a bound listen socket and a live listen thread all at once.
            return active &&
                    (listenSock != null) &&
                    listenSock.isBound() &&
                    (listenThread != null) &&
                    listenThread.isAlive();
        }
        @Override public void close() throws IOException {
            // Order matters: clear active, close the socket so accept throws, then join the listen
            // thread so no new clients are added while the existing ones are disconnected.
            active = false;
            if(listenSock != null)
                listenSock.close();
            listenSock = null;
            if(listenThread != null) {
                try {
                    listenThread.join();
                } catch(InterruptedException ignored) {}
            }
            listenThread = null;
            // Uses a snapshot because each disconnect removes its client from clients.
            ITunnelClient[] clients = getConnectedClients();
            for(ITunnelClient client : clients)
                client.disconnect();
            // Drops this tunnel from the server's list, which also lets
            // MultithreadedTunnelServer.close iterate over its own snapshot safely.
            synchronized(MultithreadedTunnelServer.this.tunnels_lock) {
                MultithreadedTunnelServer.this.tunnels.remove(this);
            }
        }

        /**
         * One forwarded connection: a pair of sockets plus one copy thread per direction.
         */
        private class Client implements ITunnelClient {
            private final static String logtag = "MultithreadedTunnelClient";

            private final SocketAddress addr_client;
            private final SocketAddress addr_fwd_bind;

            private Socket clientSock;
            private Socket targetSock;
            private Thread thread_client_recv;
            private Thread thread_client_send;
            /**
             * Makes disconnect run its body once, even though both copy threads and Tunnel.close
             * may call it.
             */
            private boolean is_disposing = false;
            /**
             * When true, wrapInputStream also feeds received bytes through an
             * InputStreamMultiplexer into a FakeOutputStream with setLogHex(true).
             */
            private boolean debug_mode = false;

            public Client(Socket clientConn, InetSocketAddress targetSockAddr) throws IOException {
                this.clientSock = clientConn;
                this.addr_client = clientConn.getRemoteSocketAddress();
                Logger.debug(logtag, "Attempting connection to " + targetSockAddr);
                // Connects immediately with no connect timeout; a failure throws out of the
                // constructor before any thread starts.
                this.targetSock = new Socket(targetSockAddr.getAddress(), targetSockAddr.getPort());
                this.addr_fwd_bind = targetSock.getLocalSocketAddress();
                Logger.debug(logtag, "Starting receiving thread for " + this.toString());
                // The recv thread copies client to target; the send thread below copies target to
                // client.
                this.thread_client_recv = new Thread(() -> copySockets(clientConn, targetSock, true),
                    this.toString() + " recv");
                this.thread_client_recv.start();
                Logger.debug(logtag, "Starting sending thread for " + this.toString());
                this.thread_client_send = new Thread(() -> copySockets(targetSock, clientConn, true),
                    this.toString() + " send");
                this.thread_client_send.start();
            }

            private InputStream wrapInputStream(Socket s) throws IOException {
                InputStream raw = s.getInputStream();
                if(!debug_mode)
                    return raw;

                FakeOutputStream fakeConn = new FakeOutputStream(s.getRemoteSocketAddress().toString());
                fakeConn.setLogHex(true);
                InputStreamMultiplexer mux = new InputStreamMultiplexer(raw, null);
                mux.addOutput(fakeConn);
                return mux;
            }

            private void copySockets(Socket inputSock, Socket outputSock, boolean closeOutput) {
                // Receive input from a Socket, send it to another Socket, then close both sockets.
                try {
                    Logger.debug(logtag,"Starting datacopy from " + inputSock.getRemoteSocketAddress() +
                        " to " + outputSock.getRemoteSocketAddress());
                    // try-with-resources closes both streams, and closing a socket's stream closes
                    // the socket itself. The first direction to finish therefore shuts down its
                    // sockets.
                    try (InputStream in = wrapInputStream(inputSock)) {
                        try (OutputStream out = outputSock.getOutputStream()) {
                            // Returns the byte count reported in the debug message below.
                            long copied = Utils.copyStream(in, out, 8192, closeOutput);
                            Logger.debug(logtag, inputSock.getRemoteSocketAddress().toString() + " closed after sending " + copied + " bytes");
                        }
                    }
                } catch (IOException ex) {
                    Logger.error(logtag, "Got IO exception while sending data from " + inputSock.getRemoteSocketAddress() +
                            " to " + outputSock.getRemoteSocketAddress() + "! " + ex.toString());
                } finally {
                    try {
                        // Closing both sockets makes the opposite copy thread's blocking read
                        // fail, so it ends too. Its own later call here does nothing because of
                        // is_disposing.
                        this.disconnect();
                    } catch(IOException disconnectException) {
                        Logger.error(logtag, "Exception while disposing tunnel client connection! " +
                                disconnectException.toString());
                    }
                }
            }
            @Override public String toString() {
                // Shows the target's remote address, which stays available after the socket is
                // closed.
                return "tunnel client connection " + getClientAddress() + " to " + this.targetSock.getRemoteSocketAddress();
            }
            @Override public SocketAddress getClientAddress() {
                return this.addr_client;
            }
            @Override public SocketAddress getLocalForwardAddress() {
                return this.addr_fwd_bind;
            }
            @Override public void disconnect() throws IOException {
                if(is_disposing) return;
                is_disposing = true;
                if(clientSock != null) {
                    clientSock.close();
                }
                if(targetSock != null) {
                    targetSock.close();
                }
                // Removes this client under the tunnel's lock, so getConnectedClients never sees a
                // client that has finished disconnecting.
                synchronized(Tunnel.this.clients_lock) {
                    Tunnel.this.clients.remove(this);
                }
            }
        }

    }

}
