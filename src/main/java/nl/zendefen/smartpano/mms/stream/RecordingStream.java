/*
 * Mirrors each recording's muxer output to a remote receiver over one TCP connection while the
 * muxer callbacks never block on the network or the disk. Muxer threads append offset-tagged
 * chunks to a per-recording queue under one shared lock; a single worker thread connects, runs a
 * JSON handshake and a per-recording begin round trip, then writes binary data frames, and a
 * reader thread per connection turns newline-delimited JSON answers into acknowledgements that
 * release buffered chunks. Every failure path goes through closeSocket, which moves
 * sent-but-unconfirmed chunks back to the send queue so the next connection resends them in offset
 * order. When a recording cannot reach the receiver, its unconfirmed bytes are written to local
 * part files plus an index.
 */
package nl.zendefen.smartpano.mms.stream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.core.enums.SeekDirection;
import nl.zendefen.multimedia.muxing.FFMPEGMediaMuxer;

/**
 * Streams the 8K muxer output (MPEG-TS bytes) to the hub's Pano Recorder over TCP, protocol
 * mms-pano-stream v1.
 *
 * <p>The muxer callbacks ({@link Rec#onMuxedData}) only copy the bytes into an in-memory deque
 * and return; a worker thread feeds the socket. Every chunk stays buffered until the hub
 * acknowledges it, so a broken and reopened connection resends without data loss.</p>
 *
 * <p>When the buffer budget is exceeded, the hub has closed the recording, streaming is off, or
 * the end of a recording is not confirmed in time, the remaining bytes are kept on the camera in
 * {@code <localBase>_8k_kept_<offset>.ts} parts, listed in {@code <localBase>_8k_kept.json}; the
 * hub's file has a gap there.</p>
 */
public final class RecordingStream {

    /**
     * Log tag used by CoreLog, so every line logged through the core Logger carries the simple
     * class name.
     */
    private static final String logtag = RecordingStream.class.getSimpleName();

    public static final String PROTO = "mms-pano-stream";
    public static final int DEFAULT_PORT = 5604;

    /**
     * Bounds only the TCP connect itself; the handshake answer after it is bounded separately by
     * ANSWER_TIMEOUT_MILLIS.
     */
    static final long CONNECT_TIMEOUT_MILLIS = 3000;
    /**
     * Upper bound for both the hello_ok and the begin_ok wait; the waits poll in 100 ms slices, so
     * a broken connection ends them early.
     */
    static final long ANSWER_TIMEOUT_MILLIS = 5000;
    /** Pause before retrying after a lost/failed connection. */
    static final long RETRY_MILLIS = 2000;
    /** Idle time after which a ping frame is sent. */
    static final long PING_MILLIS = 5000;
    /**
     * End-wait used by finishRecording when the connection was confirmed and not broken at that
     * moment.
     */
    static final long END_WAIT_MILLIS = 60000;
    /** Wait for the end of a recording WITHOUT a confirmed connection: a disconnected hub is
     *  given up on quickly and the data is kept on the camera. */
    static final long END_WAIT_DISCONNECTED_MILLIS = 10000;
    /**
     * Telemetry shows the last error only while it is younger than this, i.e. five minutes.
     */
    static final long ERROR_SHOWN_MILLIS = 300000;
    /**
     * Used when configure gets a non-positive buffer size; 128 MiB = 134217728 bytes.
     */
    public static final int DEFAULT_BUFFER_MB = 128;

    /**
     * Logging seam: the package-private constructor takes any implementation, the public one uses
     * CoreLog.
     */
    public interface Log {
        void info(String msg);

        void warning(String msg);

        void error(String msg);
    }

    /**
     * Shared serializer for the outgoing H and B frames and for the kept-parts index.
     */
    private final Gson gson = new Gson();

    private final String appVersion;

    private final String device;

    /** Worker-thread setup, run once at the start of the worker thread. */
    private final Runnable threadSetup;
    private final Log log;

    // --- connection config (settings) -------------------------------------------------------

    private boolean enabled;
    /**
     * Only the host part of the configured endpoint, as extracted by hostOf; null means no usable
     * address and keeps the worker idle.
     */
    private String host;
    private int port = DEFAULT_PORT;
    /**
     * Cap on bufferedBytes; onMuxedData switches a recording to local keeping when a new chunk
     * would exceed it.
     */
    private long budgetBytes = DEFAULT_BUFFER_MB * 1024L * 1024L;

    // --- buffer / recording state (guarded by {@link #lock}) ---------------------------------

    private final Object lock = new Object();
    /**
     * Recordings in begin order; the worker always serves the oldest one that is not done, and
     * purgeDone drops finished ones.
     */
    private final ArrayDeque<Rec> recs = new ArrayDeque<>();
    /**
     * Incremented for every connect attempt that got as far as opening the socket; answers and
     * reader shutdowns carrying an older id are ignored.
     */
    private long connId;
    /**
     * Set by the reader on hello_ok for the current connId; connect waits on it.
     */
    private boolean connReady;
    /**
     * Set when the reader of the current connection ends; the worker then tears the connection
     * down at the start of its next iteration.
     */
    private boolean connBroken;
    private boolean closed;

    /**
     * Sum of the chunk sizes in all recordings' unsent and unacked queues; every enqueue, release
     * and takeRest keeps it in step.
     */
    private long bufferedBytes;

    // --- worker thread and connection ----------------------------------------------------------

    private Thread thread;
    /**
     * Volatile because close and configure tear the connection down from other threads while the
     * worker uses it.
     */
    private volatile Socket socket;
    private volatile DataOutputStream out;
    /**
     * Updated on every frame write and read by pingIfIdle to decide whether a ping is due.
     */
    private long lastSendMillis;

    // --- observability state ------------------------------------------------------------------

    private volatile String status = "off";
    /**
     * Counts every data frame write, so resent chunks are counted again.
     */
    private volatile long sentTotal;
    private volatile String lastOutcome;
    private volatile String lastError;
    private volatile long lastErrorMillis;
    /**
     * Single slot: a newer warning overwrites an older one not yet taken.
     */
    private String pendingWarning;

    /** Package-private so tests can shorten them. */
    long retryMillis = RETRY_MILLIS;
    long endWaitMillis = END_WAIT_MILLIS;
    long endWaitDisconnectedMillis = END_WAIT_DISCONNECTED_MILLIS;
    /**
     * Floor for the buffer budget: smaller configured sizes are raised to 16 MiB.
     */
    long minBudgetBytes = 16 * 1024 * 1024;

    /**
     * Package-private so a test can pass its own Log.
     */
    RecordingStream(String appVersion, String device, Runnable threadSetup, Log log) {
        this.appVersion = appVersion;
        this.device = device;
        this.threadSetup = threadSetup;
        this.log = log;
    }

    /**
     * Production constructor logging through the core Logger.
     */
    public RecordingStream(String appVersion, String device, Runnable threadSetup) {
        this(appVersion, device, threadSetup, new CoreLog());
    }

    public void start() {
        synchronized (lock) {
            // Makes start idempotent: a second call never starts another worker.
            if (thread != null) {
                return;
            }
            thread = new Thread(this::runGuarded, "RecordingStream");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops the worker and closes the connection.
     */
    public void close() {
        synchronized (lock) {
            // The worker checks this flag at the top of each iteration and returns false;
            // notifyAll cuts its current wait short.
            closed = true;
            lock.notifyAll();
        }
        // Closing the socket also ends a blocked write or the reader thread, so the worker does
        // not wait for a network timeout.
        closeSocket();
    }

    /**
     * (Re)applies the streaming config. A change of host/port, or switching streaming off, tears
     * the current connection down; unacked data is queued again and the worker reconnects.
     */
    public void configure(boolean enabled, String endpoint, int port, int bufferMb) {
        String newHost = hostOf(endpoint);
        // Only 1 to 65535 are kept; 0, negatives and larger values fall back to DEFAULT_PORT.
        if (port <= 0 || port >= 0x10000) {
            port = DEFAULT_PORT;
        }
        // Example: bufferMb 0 gives 128 MiB, bufferMb 4 gives 4 MiB, which is raised to the 16 MiB
        // minimum.
        long budget = Math.max(minBudgetBytes,
                (bufferMb > 0 ? bufferMb : DEFAULT_BUFFER_MB) * 1024L * 1024L);
        boolean relevantChange;
        synchronized (lock) {
            // Computed against the old values before they are overwritten; a budget change alone
            // or switching streaming on is not relevant, since neither needs a new connection.
            relevantChange = !(newHost == null ? host == null : newHost.equals(host))
                    || port != this.port
                    || (!enabled && this.enabled);
            this.enabled = enabled;
            this.host = newHost;
            this.port = port;
            this.budgetBytes = budget;
            lock.notifyAll();
        }
        // Done outside the lock because closeSocket closes the socket and takes the lock itself.
        if (relevantChange) {
            closeSocket();
        }
    }

    public boolean isEnabled() {
        synchronized (lock) {
            return enabled;
        }
    }

    /** {@code host:port} of the stream endpoint for telemetry, {@code null} when streaming off. */
    public String target() {
        synchronized (lock) {
            return enabled && host != null ? host + ":" + port : null;
        }
    }

    /**
     * Starts streaming one recording. The returned recording receives the muxer output via
     * {@link Rec#onMuxedData(byte[])}.
     */
    public Rec beginRecording(String label, String timestamp, String localBase) {
        // A null timestamp becomes empty, so folderName gives the bare label.
        String ts = timestamp != null ? timestamp : "";
        Rec rec = new Rec(label, ts, localBase);
        synchronized (lock) {
            // Appended last so the worker only starts on this recording after every older one is
            // done.
            recs.addLast(rec);
            lock.notifyAll();
        }
        log.info("recording " + rec.name + " streams to " + target());
        return rec;
    }

    /**
     * Notifies the end of the 8K data (recording stopped / recorder destroyed). Idempotent.
     * The remaining data stays with the worker; after the end-wait limit it is kept on the camera.
     */
    public void finishRecording(Rec rec) {
        if (rec == null) {
            return;
        }
        synchronized (lock) {
            // Repeated calls keep the first end deadline instead of extending it.
            if (rec.ended) {
                return;
            }
            rec.ended = true;
            // Without a confirmed connection the hub is likely down: give up on it quickly and
            // keep the data locally instead of waiting for the full end-wait limit.
            rec.endDeadline = System.currentTimeMillis()
                    + (connReady && !connBroken ? endWaitMillis : endWaitDisconnectedMillis);
            lock.notifyAll();
        }
        // close an open local part now, so the kept file and its index are complete
        rec.closeLocalPart();
    }

    /** Pending warning for the recorder's {@code getWarning()}, taken once. */
    public String takeWarning() {
        synchronized (lock) {
            // Read and clear under the lock, so a warning set by another thread at the same moment
            // is either returned now or kept for the next call.
            String w = pendingWarning;
            pendingWarning = null;
            return w;
        }
    }

    /**
     * Telemetry rows (all under "8K"): status, sent, buffer fill, kept-on-camera sum and
     * the most recent outcomes.
     */
    public List<String[]> telemetry() {
        // Values are copied under the lock and formatted outside it; status, sentTotal and the
        // outcome and error fields are volatile and read without the lock.
        List<String[]> rows = new ArrayList<>();
        long buffered;
        long budget;
        long kept = 0;
        String keptLast = null;
        synchronized (lock) {
            buffered = bufferedBytes;
            budget = budgetBytes;
            // Kept bytes are summed only over recordings still in the queue, so recordings already
            // purged no longer count.
            for (Rec r : recs) {
                kept += r.keptBytes;
                if (keptLast == null) {
                    keptLast = r.name;
                }
            }
        }
        rows.add(new String[]{"8K to hub", status});
        // Decimal megabytes, e.g. 2500000 bytes show as "2" after rounding with %.0f.
        rows.add(new String[]{"8K sent (MB)", String.format(Locale.ROOT, "%.0f", sentTotal / 1e6)});
        rows.add(new String[]{"8K buffer (MB)",
                String.format(Locale.ROOT, "%.0f of %.0f", buffered / 1e6, budget / 1e6)});
        rows.add(new String[]{"8K kept on the camera (MB)",
                String.format(Locale.ROOT, "%.0f", kept / 1e6)});
        if (lastOutcome != null) {
            rows.add(new String[]{"8K last recording", lastOutcome});
        }
        String error = lastError;
        // Errors older than ERROR_SHOWN_MILLIS are dropped from telemetry but stay in lastError.
        if (error != null && System.currentTimeMillis() - lastErrorMillis < ERROR_SHOWN_MILLIS) {
            rows.add(new String[]{"8K last error", error});
        }
        return rows;
    }

    /** Host part of an endpoint ({@code host:port} / URL), {@code null} when not determinable. */
    static String hostOf(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            return null;
        }
        try {
            String e = endpoint.trim();
            URI u = URI.create(e.contains("://") ? e : "http://" + e);
            String h = u.getHost();
            return h == null || h.isEmpty() ? null : h;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // --- worker ---------------------------------------------------------------------------------

    private void runGuarded() {
        // A failing setup is only logged; the worker runs anyway.
        if (threadSetup != null) {
            try {
                threadSetup.run();
            } catch (RuntimeException ex) {
                log.warning("thread setup failed: " + ex.getMessage());
            }
        }
        // Runs until loopOnce reports close or the thread is interrupted during a lock wait.
        while (true) {
            try {
                if (!loopOnce()) {
                    break;
                }
            } catch (InterruptedException ex) {
                break;
            } catch (RuntimeException ex) {
                noteError("stream thread: " + ex);
                sleepQuietly(retryMillis);
            }
        }
        // Always leaves without an open socket, which also re-queues unconfirmed chunks.
        closeSocket();
    }

    /**
     * One worker iteration: connect / begin / chunk or end send / give-up handling. Returns
     * false once {@link #close()} was called.
     */
    boolean loopOnce() throws InterruptedException {
        Rec rec;
        String connectHost;
        int connectPort;
        boolean brokenNow;
        List<Chunk> restLocal = null;

        // Snapshots config and the next recording under the lock; all network and file work after
        // it happens outside.
        synchronized (lock) {
            if (closed) {
                return false;
            }
            // Purging first means a recording marked done on the previous iteration has its local
            // part closed and leaves the queue before nextToSend looks.
            purgeDone();
            rec = nextToSend();
            connectHost = host;
            connectPort = port;
            brokenNow = connBroken;
            // With streaming off or no address, only an ended recording is resolved by keeping its
            // rest locally; a running one just waits, and its chunks stay buffered until
            // onMuxedData's budget check moves new data to disk.
            if (!enabled || connectHost == null) {
                status = enabled ? "no hub address (mms_endpoint)" : "off";
                if (rec == null || !rec.ended) {
                    lock.wait(1000);
                    return true;
                }
                // an ended recording cannot reach the hub: keep its buffered rest on the camera
                restLocal = takeRest(rec, "streaming switched off or no hub address");
            }
            if (restLocal == null && rec != null && rec.receiverClosed) {
                // the hub closed this recording while chunks were still buffered: keep them on the camera
                restLocal = takeRest(rec, "the hub had already closed this recording");
            }
        }
        if (restLocal != null) {
            writeRest(rec, restLocal);
            return true;
        }

        // connBroken is set by the reader thread; the worker reacts here so that only it does the
        // reconnect.
        if (brokenNow) {
            closeSocket(); // a broken connection must be torn down
        }
        // A failed connect returns without touching the recording, so its chunks stay queued for
        // the next attempt after retryMillis.
        if (socket == null) {
            if (!connect(connectHost, connectPort)) {
                // an ended recording past its deadline is kept on the camera
                synchronized (lock) {
                    // The deadline check only applies to ended recordings, because a running one
                    // may still reach the receiver later.
                    if (rec != null && rec.ended && System.currentTimeMillis() > rec.endDeadline) {
                        restLocal = takeRest(rec, "hub not reachable at the end of the recording");
                    }
                }
                if (restLocal != null) {
                    writeRest(rec, restLocal);
                } else {
                    sleepQuietly(retryMillis);
                }
            }
            return true;
        }
        try {
            // Idle connection: pings keep it alive, and the 500 ms wait is skipped when new data
            // or a break has already arrived.
            if (rec == null) {
                pingIfIdle();
                synchronized (lock) {
                    if (nextToSend() == null && !connBroken) {
                        lock.wait(500);
                    }
                }
                return true;
            }
            // Runs the begin round trip at most once per connection and recording; an IOException
            // from it lands in the catch below and tears the connection down.
            if (!begin(rec)) {
                return true; // the hub had already closed this recording; its rest is kept locally
            }

            // decide under the lock, WRITE outside it: a blocking network write must never hold up
            // the callback threads (muxer flush path) or a recorder destroy / re-configure
            Chunk chunk;
            boolean flushAfter = false;
            boolean sendEnd = false;
            synchronized (lock) {
                // Once a teardown has cleared the socket, nothing is moved or decided on this
                // iteration.
                if (socket == null) {
                    return true;
                }
                // The chunk moves to unacked before it is written, so a failed write leaves it
                // where closeSocket puts it back at the front of unsent.
                chunk = rec.unsent.pollFirst();
                if (chunk != null) {
                    rec.unacked.addLast(chunk);
                    // Flushing only after the last queued chunk lets consecutive data frames share
                    // the 256 KiB output buffer instead of one flush per chunk.
                    flushAfter = rec.unsent.isEmpty();
                } else if (rec.ended && !rec.endSent) {
                    rec.endSent = true;
                    sendEnd = true;
                } else if (rec.ended && !rec.done
                        && System.currentTimeMillis() > rec.endDeadline) {
                    // end-wait limit over: keep every byte the hub did not confirm on the camera
                    restLocal = takeRest(rec, "the hub did not confirm the end in time");
                }
            }
            if (restLocal != null) {
                writeRest(rec, restLocal);
                return true;
            }
            // Read once into a local so a concurrent closeSocket that nulls the field cannot
            // change the stream between the checks and the writes.
            DataOutputStream o = this.out;
            if (o == null) {
                return true; // connection lost meanwhile; the chunk is queued again for the next connection
            }
            if (chunk != null) {
                // Data frame: the type byte, the 8-byte offset, the 4-byte length and the bytes;
                // DataOutputStream writes the numbers big-endian.
                o.writeByte('D');
                o.writeLong(chunk.offset);
                o.writeInt(chunk.data.length);
                o.write(chunk.data);
                if (flushAfter) {
                    o.flush();
                }
                rec.sentBytes += chunk.data.length;
                sentTotal += chunk.data.length;
                lastSendMillis = System.currentTimeMillis();
                status = "streaming " + rec.name;
                return true;
            }
            if (sendEnd) {
                // End frame carries the total muxed byte count, i.e. the offset just past the last
                // chunk, so the receiver can check it against what it holds.
                o.writeByte('E');
                o.writeLong(rec.produced);
                o.flush();
                lastSendMillis = System.currentTimeMillis();
                status = "sending the end of " + rec.name;
                return true;
            }
            // Nothing to write: unacked data still waits for acks or end_ok, so pending bytes are
            // pushed out and the worker waits up to 200 ms for an answer.
            o.flush();
            pingIfIdle();
            synchronized (lock) {
                if (rec.unsent.isEmpty() && !rec.done && !connBroken
                        && (!rec.ended || rec.endSent)) {
                    lock.wait(200);
                }
            }
        } catch (IOException ex) {
            // Every write failure leads to closeSocket, which re-queues unacked chunks and forces
            // a new handshake and begin on the next iteration.
            noteError("connection to the hub lost: " + ex.getMessage());
            closeSocket();
        }
        return true;
    }

    /** The oldest recording with data to get rid of (send/keep/release); under {@link #lock}. */
    private Rec nextToSend() {
        // Because only the first eligible recording is returned, a later recording's data is not
        // sent while an older one still has something to resolve.
        for (Rec r : recs) {
            if (r.done) {
                continue;
            }
            if (r.receiverClosed) {
                if (!r.unsent.isEmpty() || !r.unacked.isEmpty()) {
                    return r;
                }
                // the hub closed this recording: nothing more is sent for it; once ended it is done
                if (r.ended && !r.done) {
                    r.done = true;
                }
                continue;
            }
            return r;
        }
        return null;
    }

    /**
     * The B round trip: sends B with label and timestamp once per connection and waits for the
     * hub's begin_ok.
     *
     * @return false when the hub had already closed this recording and its rest was kept locally
     */
    private boolean begin(Rec rec) throws IOException, InterruptedException {
        long id;
        synchronized (lock) {
            // begunOn is reset to -1 by closeSocket, so after any reconnect the comparison fails
            // and the B frame is sent again.
            if (rec.begunOn == connId) {
                return true;
            }
            id = connId;
        }
        JsonObject b = new JsonObject();
        b.addProperty("label", rec.label);
        b.addProperty("timestamp", rec.timestamp);
        sendJson('B', b);
        // The wait is measured from after the send, so a slow write does not eat into the answer
        // time.
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
        List<Chunk> local = null;
        synchronized (lock) {
            // Ends on the begin_ok for this connection, a broken connection or the timeout; a
            // begin_ok of a replaced connection cannot satisfy it, because handleAnswer drops
            // stale ids.
            while (rec.begunOn != id && !connBroken
                    && System.currentTimeMillis() < deadline) {
                lock.wait(100);
            }
            if (rec.begunOn != id) {
                throw new IOException("the hub did not answer the begin of " + rec.name);
            }
            // handleAnswer sets receiverClosed from the begin_ok's closed flag before setting
            // begunOn, so it is valid here.
            if (rec.receiverClosed) {
                // the hub already closed this recording: keep the buffered rest on the camera
                local = takeRest(rec, "the hub had already closed this recording");
            }
        }
        if (local != null) {
            writeRest(rec, local);
            return false;
        }
        return true;
    }

    // --- connection -----------------------------------------------------------------------------

    /** Opens the socket + handshake, starts the reader. Returns false on failure (already
     *  {@link #closeSocket() closed} in that case). */
    private boolean connect(String connectHost, int connectPort) {
        status = "connecting to " + connectHost + ":" + connectPort;
        // Options are set before connect so the send buffer and no-delay setting apply from the
        // first byte.
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            // Requests a 1 MiB kernel send buffer; the operating system may round or limit it.
            s.setSendBufferSize(1024 * 1024);
            s.connect(new InetSocketAddress(connectHost, connectPort),
                    (int) CONNECT_TIMEOUT_MILLIS);
            // no read timeout: answer waits are bounded by the deadlines here, dead peers show up
            // as write errors
            s.setSoTimeout(0);
            // The buffer size matches the batching in loopOnce, which flushes only after the last
            // queued chunk.
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 256 * 1024));
            long id;
            synchronized (lock) {
                // A new id invalidates answers and reader shutdowns of any earlier connection; the
                // flags are reset for this one.
                id = ++connId;
                connReady = false;
                connBroken = false;
            }
            // The fields are published before the reader starts and before the hello frame,
            // because sendJson writes through out.
            socket = s;
            out = o;
            // The reader starts before the hello frame is sent so that the hello_ok cannot arrive
            // unread.
            Thread reader = new Thread(() -> readLoop(s, id), "RecordingStreamReader");
            reader.setDaemon(true);
            reader.start();

            JsonObject h = new JsonObject();
            h.addProperty("proto", PROTO);
            h.addProperty("v", 1);
            h.addProperty("device", device);
            h.addProperty("app_version", appVersion);
            // Handshake frame: protocol name, version 1, device and app version as JSON.
            sendJson('H', h);
            long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
            synchronized (lock) {
                while (!connReady && !connBroken && System.currentTimeMillis() < deadline) {
                    lock.wait(100);
                }
                // Covers timeout and broken connection alike; the thrown IOException is turned
                // into the false result by the catch below.
                if (!connReady) {
                    throw new IOException("no answer from the Pano Recorder on " + connectHost + ":" + connectPort);
                }
            }
            status = "connected to " + connectHost + ":" + connectPort;
            log.info("connected to the hub's 8K stream receiver " + connectHost + ":" + connectPort);
            return true;
        } catch (IOException ex) {
            noteError("hub not reachable (" + connectHost + ":" + connectPort + "): " + ex.getMessage());
            status = "hub not reachable: " + ex.getMessage();
            closeSocket();
            return false;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the worker's next lock wait throws and ends the loop.
            Thread.currentThread().interrupt();
            closeSocket();
            return false;
        }
    }

    /** Writes one JSON frame: type byte, body length, UTF-8 body. */
    private void sendJson(char type, JsonObject msg) throws IOException {
        DataOutputStream o = out;
        if (o == null) {
            throw new IOException("not connected");
        }
        // JSON frame layout: the type byte, the 4-byte body length, then the UTF-8 body; the
        // length counts bytes, not characters.
        byte[] body = gson.toJson(msg).getBytes(StandardCharsets.UTF_8);
        o.writeByte(type);
        o.writeInt(body.length);
        o.write(body);
        o.flush();
        lastSendMillis = System.currentTimeMillis();
    }

    private void pingIfIdle() throws IOException {
        DataOutputStream o = out;
        // A ping is a bare type byte with no length or body.
        if (o != null && System.currentTimeMillis() - lastSendMillis >= PING_MILLIS) {
            o.writeByte('P');
            o.flush();
            lastSendMillis = System.currentTimeMillis();
        }
    }

    /**
     * Tears the connection down and re-queues all unacked data (every connection problem ends
     * here).
     */
    private void closeSocket() {
        // The fields are cleared first, so the worker and sendJson see no connection while the
        // queues are rebuilt.
        Socket s = socket;
        socket = null;
        out = null;
        // connBroken is cleared because this teardown already handled the break; a stale reader
        // cannot set it again because its id no longer matches.
        synchronized (lock) {
            connReady = false;
            connBroken = false;
            for (Rec rec : recs) {
                // Taking from the back and adding to the front keeps offset order: unacked [A, B]
                // and unsent [C] become unsent [A, B, C].
                while (!rec.unacked.isEmpty()) {
                    rec.unsent.addFirst(rec.unacked.pollLast()); // back to the front, offset order
                }
                // Forces a new begin round trip and end frame for every recording on the next
                // connection.
                rec.begunOn = -1;
                rec.endSent = false;
            }
            lock.notifyAll();
        }
        // Closing the socket also ends the reader's blocking read, which then finishes without
        // effect because connId already moved on.
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    /** Inbound answer lines; when reading ends the connection is marked broken. */
    private void readLoop(Socket s, long id) {
        // Answers are read as one JSON object per line, unlike the binary frames sent the other
        // way.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject msg;
                try {
                    // A line that is not a JSON object is logged and skipped; the connection stays
                    // up.
                    msg = JsonParser.parseString(line).getAsJsonObject();
                } catch (RuntimeException ex) {
                    noteError("unreadable answer from the hub: " + line);
                    continue;
                }
                handleAnswer(msg, id);
            }
        } catch (IOException ex) {
            // connection closed or failed; marked broken below
        } finally {
            synchronized (lock) {
                // Only the reader of the current connection may mark it broken; a replaced
                // connection's reader ending late is ignored.
                if (connId == id) {
                    connBroken = true;
                    lock.notifyAll();
                }
            }
        }
    }

    /** One answer frame -> recording state. */
    void handleAnswer(JsonObject msg, long id) {
        // A missing type becomes empty and falls through to the default branch, which only wakes
        // waiters.
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        synchronized (lock) {
            // Answers from a replaced connection could release data against the wrong round trip,
            // so they are dropped.
            if (connId != id) {
                return; // stale reader of a replaced connection
            }
            switch (type) {
                // The hello answer carries no fields that are used; it only unblocks connect.
                case "hello_ok":
                    connReady = true;
                    break;
                case "begin_ok": {
                    // Recordings are matched by the receiver's folder name; without a folder, the
                    // first recording not yet begun on this connection is taken.
                    Rec rec = byFolder(msg.has("folder") ? msg.get("folder").getAsString() : null);
                    if (rec == null) {
                        rec = firstNotBegun();
                    }
                    if (rec != null) {
                        // have is the receiver's byte count for this recording, so chunks fully
                        // below it are not resent after a reconnect; a missing value releases
                        // nothing.
                        long have = msg.has("have") ? msg.get("have").getAsLong() : 0;
                        // the hub reports whether it has already closed this recording
                        rec.receiverClosed = msg.has("closed") && msg.get("closed").getAsBoolean();
                        release(rec, have);
                        // Set after release and receiverClosed, because begin waits on begunOn and
                        // then reads receiverClosed.
                        rec.begunOn = id;
                    }
                    break;
                }
                case "ack": {
                    Rec rec = byFolder(msg.has("folder") ? msg.get("folder").getAsString() : null);
                    if (rec != null && msg.has("offset")) {
                        release(rec, msg.get("offset").getAsLong());
                    }
                    break;
                }
                case "end_ok": {
                    Rec rec = byFolder(msg.has("folder") ? msg.get("folder").getAsString() : null);
                    if (rec == null) {
                        // Without a folder, the oldest recording is assumed to be the ended one.
                        rec = recs.peekFirst();
                    }
                    if (rec != null) {
                        JsonObject res = msg.has("result") && msg.get("result").isJsonObject()
                                ? msg.getAsJsonObject("result") : new JsonObject();
                        // gap_bytes may be absent or JSON null; both count as no gap.
                        long gap = res.has("gap_bytes") && !res.get("gap_bytes").isJsonNull()
                                ? res.get("gap_bytes").getAsLong() : 0;
                        // Releases everything up to the produced total, emptying both queues of
                        // this recording and lowering bufferedBytes.
                        release(rec, rec.produced);
                        rec.done = true;
                        // Sizes are integer megabytes of 1000000 bytes, e.g. 2500000 bytes show as
                        // 2 MB.
                        rec.outcome = rec.name
                                + ": on the hub, " + (res.has("bytes") ? res.get("bytes").getAsLong() / 1000000 : 0) + " MB"
                                + (gap > 0 ? ", " + gap / 1000000 + " MB kept on the camera" : "");
                        lastOutcome = rec.outcome;
                        log.info("recording " + rec.name + " complete on the hub: " + res);
                    }
                    break;
                }
                case "error": {
                    String message = msg.has("message") ? msg.get("message").getAsString() : "?";
                    noteError("hub: " + message);
                    // This message carries no folder, so it is applied to the head of the queue,
                    // the recording the worker is serving.
                    if (message.endsWith("already closed here")) {
                        Rec head = recs.peekFirst();
                        if (head != null) {
                            head.receiverClosed = true;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // One notifyAll for every answer wakes the worker and any begin or connect wait to
            // re-check its condition.
            lock.notifyAll();
        }
    }

    /**
     * Linear scan comparing the folder name rebuilt from each recording's label and timestamp; the
     * first match wins.
     */
    private Rec byFolder(String folder) {
        if (folder == null) {
            return null;
        }
        for (Rec r : recs) {
            // the hub-side folder for this recording's (label, timestamp)
            if (folder.equals(folderName(r.label, r.timestamp))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reads connId directly, so it must run under the lock, as handleAnswer does.
     */
    private Rec firstNotBegun() {
        for (Rec r : recs) {
            if (r.begunOn != connId) {
                return r;
            }
        }
        return null;
    }

    /** The hub-side folder name for (label, timestamp). */
    static String folderName(String label, String timestamp) {
        // Example: label "cam" with timestamp "T1" gives "cam_T1"; with label "cam_T1" the
        // timestamp is already contained and the result is "cam_T1"; an empty timestamp gives
        // "cam".
        String l = label != null ? label : "";
        String ts = timestamp != null ? timestamp : "";
        return !ts.isEmpty() && !l.contains(ts) ? l + "_" + ts : l;
    }

    /** Confirms a byte prefix and drops every buffered chunk that lies fully below it. */
    private void release(Rec rec, long upto) {
        // acked only grows, so a late or repeated ack with a smaller offset cannot lower it.
        if (upto > rec.acked) {
            rec.acked = upto;
        }
        // Both queues are checked, because a begin_ok after reconnect can confirm chunks that are
        // back in unsent.
        for (ArrayDeque<Chunk> q : new ArrayDeque[]{rec.unacked, rec.unsent}) {
            Iterator<Chunk> it = q.iterator();
            while (it.hasNext()) {
                Chunk c = it.next();
                // Example: chunks [0,100) and [100,200) with upto 150: the first is dropped, the
                // second stays whole and is sent or kept as a unit.
                if (c.end() <= upto) {
                    it.remove();
                    bufferedBytes -= c.data.length;
                } else {
                    break; // offset order: no further fully confirmed chunk stands behind this one
                }
            }
        }
    }

    /**
     * Gives up on a recording: takes EVERY unconfirmed byte (sent-but-unacked and unsent alike)
     * out of the buffer, marks the recording closed for the hub (and done once ended), records
     * the outcome and raises a warning. The caller writes the returned chunks to disk OUTSIDE
     * the lock (file I/O must never block the muxer callback threads).
     */
    private List<Chunk> takeRest(Rec rec, String reason) {
        // unacked first, then unsent, gives the chunks in offset order for writeRest, so
        // contiguous chunks land in one part file.
        List<Chunk> list = new ArrayList<>(rec.unacked);
        list.addAll(rec.unsent);
        long lostToCamera = 0;
        for (Chunk c : list) {
            bufferedBytes -= c.data.length;
            lostToCamera += c.data.length;
        }
        rec.unacked.clear();
        rec.unsent.clear();
        // Together with overflow this makes onMuxedData write every later byte of the recording to
        // local parts.
        rec.receiverClosed = true; // nothing more of this recording is sent to the hub
        rec.overflow = true;
        // A recording still running is not done yet, so it stays in the queue and keeps producing
        // local data until finishRecording.
        rec.done = rec.ended;
        rec.outcome = rec.name + ": " + reason + "; " + lostToCamera / 1000000
                + " MB of the buffer kept on the camera";
        lastOutcome = rec.outcome;
        noteWarning("8K recording " + rec.name + ": " + reason + "; the rest is kept on the camera");
        log.warning("recording " + rec.name + ": " + reason + "; " + lostToCamera + " buffered bytes kept on the camera");
        return list;
    }

    /**
     * Chunks are appended in order; keepLocally opens a new part wherever offsets are not
     * contiguous, and the final close rewrites the index.
     */
    private void writeRest(Rec rec, List<Chunk> local) {
        for (Chunk c : local) {
            rec.keepLocally(c.offset, c.data);
        }
        rec.closeLocalPart();
    }

    /** Removes finished recordings, closing their local part file. */
    private void purgeDone() {
        // Called only by the worker, under the lock; closing a part takes spillLock, which the
        // muxer thread holds only for file writes.
        Iterator<Rec> it = recs.iterator();
        while (it.hasNext()) {
            Rec r = it.next();
            if (r.done) {
                r.closeLocalPart();
                it.remove();
            }
        }
    }

    /**
     * Records the message for telemetry and logs it, but does not set the one-shot warning.
     */
    private void noteError(String msg) {
        lastError = msg;
        lastErrorMillis = System.currentTimeMillis();
        log.warning(msg);
    }

    /**
     * Takes the lock itself, and Java monitors are reentrant, so callers that already hold it may
     * call this too.
     */
    private void noteWarning(String msg) {
        synchronized (lock) {
            pendingWarning = msg;
        }
    }

    /**
     * An interrupt cuts the pause short and is restored, so the worker's next lock wait throws and
     * ends the loop.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    // --- per-recording mirror -------------------------------------------------------------------

    /**
     * One recording's mirror state, used as the muxer's output callbacks. Each accepted chunk
     * carries its byte offset in the muxer output.
     */
    public final class Rec implements FFMPEGMediaMuxer.IFFMPEGMuxerCallbacks {

        /**
         * Label and timestamp are sent in the B frame and written to the kept index.
         */
        final String label;
        /**
         * The receiver's folder name, also used in logs, outcomes and warnings.
         */
        final String name;
        final String timestamp;
        final String localBase;

        // all guarded by the outer lock
        final ArrayDeque<Chunk> unsent = new ArrayDeque<>();
        final ArrayDeque<Chunk> unacked = new ArrayDeque<>();
        /** The connection id the recording's B round trip was answered on. */
        long begunOn = -1;
        /** The hub has closed this recording: nothing more is sent for it. */
        boolean receiverClosed;
        /**
         * Total bytes accepted so far, which is also the offset the next chunk gets.
         */
        long produced;
        /**
         * Counts every data frame write for this recording, resends included.
         */
        long sentBytes;
        /**
         * Highest byte offset confirmed by the receiver.
         */
        long acked;
        /**
         * Bytes written to local parts; only failed writes are left out.
         */
        long keptBytes;

        /**
         * Separate from the outer lock so file writes never hold up the worker or the other
         * recordings.
         */
        private final Object spillLock = new Object();
        private OutputStream spillOut;
        /**
         * Offset of the open part's first byte; with spillLen it gives the offset a chunk must
         * have to continue that part.
         */
        private long spillStart = -1;
        private long spillLen;
        /** Local parts kept on the camera: {offset, bytes}. */
        final List<long[]> kept = new ArrayList<>();
        /** New muxer bytes go to the local part instead of the send buffer. */
        boolean overflow;
        /**
         * Set once by finishRecording; from then on new muxer data is kept locally.
         */
        boolean ended;
        /**
         * Set when the end frame is decided, so it is sent only once per connection.
         */
        boolean endSent;
        /**
         * Set by end_ok, by takeRest of an ended recording, or by nextToSend for an ended
         * recording the receiver closed; purgeDone removes such recordings.
         */
        boolean done;
        /**
         * Wall-clock time after which the worker keeps the unconfirmed rest locally instead of
         * waiting for end_ok.
         */
        long endDeadline;
        /** The number of muxed bytes of this recording so far. */
        public long producedBytes() {
            synchronized (lock) {
                return produced;
            }
        }

        String outcome;

        /**
         * name is derived once here, so a recording keeps its folder name for its whole life.
         */
        Rec(String label, String timestamp, String localBase) {
            this.label = label;
            this.name = folderName(label, timestamp);
            this.timestamp = timestamp;
            this.localBase = localBase;
        }

        /**
         * Accepts a muxed chunk: assigns the next offset and either enqueues it for sending or,
         * in overflow, keeps it on the camera. Returns the number of bytes consumed.
         */
        @Override
        public int onMuxedData(byte[] data) {
            // Empty input consumes nothing and takes no offset.
            if (data == null || data.length == 0) {
                return 0;
            }
            long offset;
            synchronized (lock) {
                // The offset is reserved under the lock even in overflow, so local parts and sent
                // chunks share one offset space without gaps or overlap.
                offset = produced;
                produced += data.length;
                // Overflow starts when the receiver closed the recording, the recording already
                // ended, or the chunk would push the buffer past the budget.
                if (!overflow && (receiverClosed || ended
                        || bufferedBytes + data.length > budgetBytes)) {
                    overflow = true;
                    noteWarning("8K stream to the hub cannot keep up: part of recording "
                            + name + " is kept on the camera (the hub's file gets a gap there)");
                    log.warning("buffer full (" + (bufferedBytes >> 20) + " MiB) or hub closed: recording "
                            + name + " is kept on the camera from byte " + offset);
                } else if (overflow && !receiverClosed && !ended && bufferedBytes <= budgetBytes / 2) {
                    // buffer drained to half: streaming resumes from here
                    overflow = false;
                    log.info("recording " + name + " streams to the hub again from byte " + offset);
                }
                // Not in overflow: the chunk is buffered for the worker and the bytes count
                // against the budget until an ack releases them.
                if (!overflow) {
                    unsent.addLast(new Chunk(offset, data));
                    bufferedBytes += data.length;
                    lock.notifyAll();
                    return data.length;
                }
            }
            // overflow: local copy, written OUTSIDE the lock
            keepLocally(offset, data);
            // The full length is reported even when the local write failed; such bytes are counted
            // in lostBytes.
            return data.length;
        }

        /**
         * Reports -1 for every seek, as the muxer output is only sent forward.
         */
        @Override
        public long seek(long offset, SeekDirection direction) {
            // seeking is not supported in the streamed output
            return -1;
        }

        /**
         * Flushing never writes anything itself; it only wakes the worker.
         */
        @Override
        public void flush() {
            // wakes the worker; the buffered chunks are sent by it
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /** Appends to the local part file of the current contiguous window; a byte offset that
         *  does not continue it opens a new part. */
        void keepLocally(long offset, byte[] data) {
            // Serializes file writes of one recording, since the muxer thread and the worker can
            // both keep data locally.
            synchronized (spillLock) {
                try {
                    // Example: an open part started at 1000 holding 500 bytes continues with
                    // offset 1500; offset 3000 closes it and opens "<localBase>_8k_kept_3000.ts".
                    if (spillOut == null || offset != spillStart + spillLen) {
                        closeLocalPart();
                        // The file name carries the start offset, so a new window never overwrites
                        // an earlier part.
                        File part = new File(localBase + "_8k_kept_" + offset + ".ts");
                        File dir = part.getParentFile();
                        // Missing parent directories are created; a failure is reported through
                        // the catch below.
                        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                            throw new IOException("cannot create " + dir);
                        }
                        // FileOutputStream truncates an existing file of the same name.
                        spillOut = new BufferedOutputStream(new FileOutputStream(part), 1024 * 1024);
                        spillStart = offset;
                        spillLen = 0;
                    }
                    spillOut.write(data);
                    spillLen += data.length;
                    // Counted only after a successful write, so keptBytes matches what reached the
                    // stream.
                    keptBytes += data.length;
                } catch (IOException ex) {
                    // WRITE error: this chunk is lost
                    lostBytes += data.length;
                    noteError("8K bytes of " + name + " could not be kept on the camera: " + ex.getMessage());
                }
            }
        }

        /** Bytes that could not be kept on the camera (under {@code spillLock}). */
        long lostBytes;

        /** Closes the current part file and rewrites the index (under {@code spillLock}). */
        void closeLocalPart() {
            // Does nothing when no part is open, so calling it again after finishRecording or
            // writeRest is harmless.
            synchronized (spillLock) {
                if (spillOut == null) {
                    return;
                }
                try {
                    spillOut.close();
                } catch (IOException ex) {
                    noteError("closing a kept part of " + name + " failed: " + ex.getMessage());
                }
                // The part is listed even when closing failed, so the index names every part that
                // was opened.
                kept.add(new long[]{spillStart, spillLen});
                spillOut = null;
                // Called while holding spillLock, so an index rewrite never interleaves with a
                // part switch.
                writeKeptIndex();
            }
        }

        /** The index of the kept parts with their byte offsets in the muxer output. Rewritten on
         *  every part close. */
        void writeKeptIndex() {
            // Rebuilds the whole index from the kept list each time instead of appending, so the
            // file always lists every closed part.
            JsonObject idx = new JsonObject();
            idx.addProperty("label", label);
            idx.addProperty("timestamp", timestamp);
            // produced is read without the outer lock, so the total is the value seen at the
            // moment of writing.
            idx.addProperty("muxer_bytes", produced);
            idx.addProperty("note", "Parts of the 8K recording muxer output (MPEG-TS) that could not be sent to the hub; "
                    + "offset = byte position in the muxer output; the hub's <label>.ts has gaps exactly there");
            JsonArray parts = new JsonArray();
            for (long[] p : kept) {
                JsonObject part = new JsonObject();
                part.addProperty("file", new File(localBase + "_8k_kept_" + p[0] + ".ts").getName());
                part.addProperty("offset", p[0]);
                part.addProperty("bytes", p[1]);
                parts.add(part);
            }
            idx.add("parts", parts);
            // Overwrites the previous index in place.
            File indexFile = new File(localBase + "_8k_kept.json");
            try (OutputStream os = new FileOutputStream(indexFile)) {
                os.write(gson.toJson(idx).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                noteError("index of the kept 8K parts not written: " + ex.getMessage());
            }
        }
    }

    /** One byte chunk of the muxer output with its offset. */
    static final class Chunk {
        /**
         * Byte position of the first byte in the recording's muxer output.
         */
        final long offset;
        /**
         * The array from onMuxedData is stored as is and referenced until the chunk is released or
         * kept.
         */
        final byte[] data;

        Chunk(long offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }

        /**
         * Exclusive end offset, as used by release: a chunk [100,200) is fully confirmed once 200
         * is acknowledged.
         */
        long end() {
            return offset + data.length;
        }
    }

    /**
     * Forwards each level to the core Logger under the class's log tag.
     */
    private static final class CoreLog implements Log {

        @Override
        public void info(String msg) {
            Logger.info(logtag, msg);
        }

        @Override
        public void warning(String msg) {
            Logger.warning(logtag, msg);
        }

        @Override
        public void error(String msg) {
            Logger.error(logtag, msg);
        }
    }

    // --- test seams ------------------------------------------------------------------------

    /** Total of the buffered (unsent + unacked) bytes. */
    long bufferedBytesForTest() {
        synchronized (lock) {
            return bufferedBytes;
        }
    }

    /** State of a recording for tests: done, outcome, kept bytes and parts, produced bytes. */
    Map<String, Object> stateForTest(Rec rec) {
        // Values are copied under the lock; the parts list is copied, so later part closes do not
        // change the returned map.
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (lock) {
            m.put("done", rec.done);
            m.put("outcome", rec.outcome);
            m.put("kept", rec.keptBytes);
            m.put("parts", new ArrayList<>(rec.kept));
            m.put("produced", rec.produced);
        }
        return m;
    }
}
