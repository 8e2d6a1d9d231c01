/*
 * Connects to a TCP endpoint and copies every byte it receives into a file on a background thread,
 * until the peer closes or stop is called. Callers set the endpoint and output path first. start
 * opens the socket, then the file, then launches threadLoop, which reads into the shared buffer
 * and writes to the file stream. stop tears down in the opposite order: it clears doRun, closes
 * the network side to unblock a pending read, joins the thread, and only then closes the file. The
 * setters refuse changes while the thread is alive.
 */
package nl.zendefen.core.io.network.tcpsaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Objects;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.streams.decorators.OutputFlushedStream;

public class ManagedTcpSaver implements ITcpSaver {
    private final static String logtag = "ManagedTcpSaver";

    private Endpoint ep;
    private File outFile;
    private Socket sock;
    private OutputStream fos;
    private InputStream nis;
    private Thread thread = null;
    /**
     * Cleared by stop. The loop checks it only between reads, so a read that is already blocked is
     * ended by closing the stream, not by this flag.
     */
    private boolean doRun = false;
    private boolean mAutoFlush = false;
    private int connectTimeoutMillis = 3000;
    private SocketFactory socketFactory = null;
    /**
     * Reused for every read; its length is the largest chunk written in one iteration.
     */
    private byte[] buff;

    public ManagedTcpSaver(int bufferSize) {
        // With a zero-length buffer, read would return 0 and the loop would end before copying any
        // data, hence the minimum of one byte.
        if(bufferSize <= 0) {
            throw new IllegalArgumentException("Buffer size must be one or greater!");
        }
        buff = new byte[bufferSize];
    }
    public ManagedTcpSaver() {
        // A 4096-byte chunk size, also used by ITcpSaver.createInstance.
        this(4096);
    }

    private void threadLoop() {
        try {
            Logger.debug(logtag, logtag + " thread started");
            int cnt = 1;
            while(doRun && cnt > 0) {
                // Blocks until at least one byte arrives and returns -1 at end of stream. When
                // stop closes the stream mid-read, this surfaces as the IOException caught below.
                cnt = nis.read(buff, 0, buff.length);
                if(cnt > 0) fos.write(buff, 0, cnt);
            }
            if(!doRun) {
                Logger.debug(logtag, logtag + " thread loop exited because it was aborted!");
            } else if(cnt <= 0) {
                // please note: java InputStream returns -1 if no more bytes are available
                Logger.debug(logtag, logtag + " thread loop exited because the network connection was closed!");
            }
        } catch(IOException ex) {
            // This is also the normal exit path when stop closes the socket while a read is
            // blocked.
            Logger.error(logtag, logtag + " thread loop exited due to an exception: " + ex.getMessage());
        }
        Logger.debug(logtag, logtag + " thread main loop quit");
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis) {
        if(connectTimeoutMillis < 0) {
            throw new IllegalArgumentException("Connect timeout must be >= 0");
        }
        // Zero is accepted and, per Socket.connect, means waiting with no timeout.
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    @Override
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    private void openNetworkInput() throws IOException {
        Logger.debug(logtag, "Attempting connection to: " + ep.toString() +
                " (connect timeout " + connectTimeoutMillis + "ms" +
                ((socketFactory != null) ? ", via custom SocketFactory" : "") + ")");
        if(socketFactory != null) {
            // The factory's socket is created unconnected, so the same timed connect below applies
            // with or without a factory.
            sock = socketFactory.createSocket();
        } else {
            sock = new Socket();
        }
        sock.connect(new InetSocketAddress(ep.getHostAddress(), ep.getPort()), connectTimeoutMillis);
        if(!sock.isConnected()) {
            throw new SocketException("Connection to " + ep.toString() + " failed!");
        }
        nis = sock.getInputStream();
    }

    /**
     * Missing parent folders are created first. exists() is tested before mkdirs because mkdirs
     * returns false for a folder that already exists.
     */
    private void openFileOutput() throws IOException {
        // Open the output file
        File folder = outFile.getParentFile();
        // A bare file name has no parent folder to create
        if(folder != null) {
            boolean ok = folder.exists();
            if(!ok) ok = folder.mkdirs();
            if(!ok) throw new IOException("Failed to create non-existent parent folder!");
        }
        Logger.debug(logtag, "Opening output file " + outFile.toString());
        // FileOutputStream without append truncates an existing file, so each start overwrites
        // earlier output.
        OutputStream fileStream = new FileOutputStream(outFile);
        fos = mAutoFlush ? new OutputFlushedStream(fileStream) : fileStream;
    }

    @Override
    public void start() throws IOException {
        if(ep == null) throw new IllegalStateException("Endpoint must be configured before calling start!");
        if(outFile == null) throw new IllegalStateException("Output file must be set before calling start!");
        // The network is opened before the file, so a failed connection never creates or truncates
        // the output file.
        openNetworkInput();
        openFileOutput();

        // doRun must be true before the thread starts, or the loop would exit on its first check.
        doRun = true;
        thread = new Thread(this::threadLoop);
        thread.setName(logtag);
        thread.start();
    }

    @Override
    public void stop() {
        doRun = false;
        // Closing the input stream and the socket makes a read blocked in threadLoop fail, so the
        // join below can return.
        if(nis != null) {
            try { nis.close(); } catch(Exception ex) {
                Logger.error(logtag, "Got exception while closing network input stream! " + ex.getMessage());
            }
            nis = null;
        }
        if(sock != null) {
            try { sock.close(); } catch(Exception ex) {
                Logger.error(logtag, "Got exception while closing socket! " + ex.getMessage());
            }
        }
        if(thread != null) {
            try { thread.join(); } catch(Exception ex) {
                Logger.error(logtag, "Got exception while waiting for thread to shutdown! " + ex.getMessage());
            }
            thread = null;
        }
        // The file is closed only after the join, so threadLoop never writes to a closed stream.
        if(fos != null) {
            try { fos.close(); } catch(Exception ex) {
                Logger.error(logtag, "Got exception while closing output file! " + ex.getMessage());
            }
            fos = null;
        }
    }

    @Override
    public boolean getIsRunning() {
        // Becomes false once the loop ends on its own, for example when the peer closes. stop is
        // still needed then to release the socket and the file.
        return (thread != null) && thread.isAlive();
    }

    @Override
    public void setAutoFlush(boolean autoFlush) {
        mAutoFlush = autoFlush;
    }

    @Override
    public void close() {
        this.stop();
    }

    @Override
    public Endpoint getEndpoint() {
        return ep;
    }

    @Override
    public void setEndpoint(Endpoint endpoint) {
        // This checks only the live thread, so a saver whose loop has already ended may be
        // reconfigured and started again.
        if(getIsRunning()) {
            throw new IllegalStateException("Endpoint may not be changed after the ManagedTcpSaver has started!");
        }
        ep = Objects.requireNonNull(endpoint);
    }

    @Override
    public String getOutputPath() {
        if(outFile != null) {
            return outFile.getPath();
        }
        return null;
    }

    @Override
    public void setOutputPath(String outputPath) {
        if(getIsRunning()) {
            throw new IllegalStateException("Output file path may not be changed after the ManagedTcpSaver has started!");
        }
        // Null is rejected with a NullPointerException. The path is not checked until start opens
        // it.
        outFile = new File(Objects.requireNonNull(outputPath));
    }
}
