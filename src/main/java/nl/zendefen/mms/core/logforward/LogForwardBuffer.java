/*
 * Holds log lines between a producer and the hub, decides for each line whether to keep it, and
 * hands lines out in batches that the hub must acknowledge. push() filters by level, applies a
 * per-second bound and keeps a bounded FIFO queue; take() moves up to 200 lines into the single
 * inflight batch; ack(), failed() and setConnected(false) settle or requeue that batch.
 * onRegistered() moves Pending to On or Off, and a disconnect returns Off to Pending unless the
 * mode is Off. The object's monitor guards all state.
 */
package nl.zendefen.mms.core.logforward;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Buffers and batches log lines for forwarding to the hub. Pure state + logic,
 * no I/O and no clock — the caller supplies wall-clock time (ms):
 * {@link #push} (to apply the sender rate bound), {@link #take} (to detect an
 * ack stall).
 *
 * <p>Thread-safe via method-level synchronization.</p>
 *
 * <p>Overflow drops the oldest (FIFO), a per-second rate bound applies, and
 * connection turnover re-queues an unanswered batch.</p>
 */
public class LogForwardBuffer {

    // #region Public types

    /** How forwarding is configured for this worker. */
    public enum Mode {
        /** Follow the hub's per-worker <c>allowed</c> at registration. */
        Auto,
        /** Forwarding requested; on if the hub allows it (regardless of
         *  auto_accept). */
        On,
        /** Never forward (local-only default). */
        Off
    }

    /** Lifecycle state machine of the buffer. */
    public enum State {
        /** Not yet decided; log lines are held (bounded) until the hub answers. */
        Pending,
        /** Forwarding on: streaming formatted lines to the hub. */
        On,
        /** Off (refused/not configured): discard everything, local log only. */
        Off
    }

    /** One batch to send: many lines, contiguous from {@link #firstSeq}. */
    public static final class Batch {
        /** Batch identity for the ack handshake. */
        public final long id;
        /** Contiguous across batches — delivery proof. */
        public final long firstSeq;
        /** Lines dropped (overflow or rate limit) since the previous batch. */
        public final long dropped;
        /**
         * Lines in queue order; this list is a separate instance from the one kept for resend, so
         * changing it does not alter a later resend.
         */
        public final java.util.List<Line> lines;

        Batch(long id, long firstSeq, long dropped, java.util.List<Line> lines) {
            this.id = id;
            this.firstSeq = firstSeq;
            this.dropped = dropped;
            this.lines = lines;
        }
    }

    /** One buffered line awaiting send. {@link #src} is per-line: a
     *  worker-routed line's originating worker id; empty when no source was
     *  given. */
    public static final class Line {
        public final long tsMillis;
        public final String level; // MMS vocabulary
        public final String text;
        public final String src;
        /**
         * Taken from nextSeq when the line enters the queue; refused or rate-limited lines get no
         * number, while lines evicted on overflow leave a gap in the numbering.
         */
        public final long seq;

        Line(long tsMillis, String level, String text, String src, long seq) {
            this.tsMillis = tsMillis;
            this.level = level;
            this.text = text;
            this.src = src;
            this.seq = seq;
        }
    }

    // #endregion

    // #region Public API

    /** Map a level word to the gate level (0 error … 5 trace). Lenient
     *  (case-insensitive); falls back to <c>defaultLevel</c> for an unknown
     *  word. */
    public static int levelFromName(String name, int defaultLevel) {
        // Null becomes an empty word so it reaches the default branch; e.g. " WARN " is trimmed
        // and lowercased to "warn" and yields 2. No word maps to level 1.
        String key;
        if (name == null) {
            key = "";
        } else {
            key = name.trim().toLowerCase(Locale.ROOT);
        }
        switch (key) {
            case "error":
            case "err":
            case "critical":
            case "fatal":
                return 0;
            case "warning":
            case "warn":
            case "fixme":
                return 2;
            case "info":
                return 3;
            case "debug":
            case "debuginfo":
                return 4;
            case "trace":
            case "debugtrace":
                return 5;
            default:
                return defaultLevel;
        }
    }

    /** Map a gate level to the MMS-vocabulary level word sent on the wire:
     *  error/warn/info/debug. Levels 4–5 (debugInfo/debugTrace) collapse to
     *  debug — the wire has no finer tiers. */
    public static String levelWord(int level) {
        // Matches ranges, not exact values: -1 gives error, 1 and 2 give warn, 3 gives info, and
        // everything from 4 up, including 5, gives debug.
        if (level <= 0) {
            return "error";
        } else if (level <= 2) {
            return "warn";
        } else if (level == 3) {
            return "info";
        } else {
            return "debug";
        }
    }

    /** Parse a configured mode, lenient to the common spellings. Accepts
     *  false/true plus the variants 0/1, off/on and force; anything else
     *  means Auto. */
    public static Mode modeFromName(String name) {
        // Any unlisted word, such as "yes", and null both give Auto, so an unrecognised setting
        // leaves the decision to the hub instead of forcing forwarding on or off.
        String key;
        if (name == null) {
            key = "";
        } else {
            key = name.trim().toLowerCase(Locale.ROOT);
        }
        switch (key) {
            case "false":
            case "off":
            case "0":
                return Mode.Off;
            case "true":
            case "on":
            case "1":
            case "force":
                return Mode.On;
            default:
                return Mode.Auto;
        }
    }

    /**
     * Create a buffer. {@code ownMinLevel} (0 error … 5 trace) is a
     * producer-side floor; a negative value defers to the hub's granted gate.
     */
    public LogForwardBuffer(Mode mode, int ownMinLevel) {
        this.mode = mode;
        this.ownMinLevel = ownMinLevel;
        // Until onRegistered grants a level, a deferring producer uses 3, so info and more severe
        // lines are kept while the decision is pending.
        this.minLevel = ownMinLevel < 0 ? 3 : ownMinLevel;
        // Mode.Off starts Off and never leaves it, because onRegistered refuses it and
        // setConnected only reopens Off when the mode is not Off.
        this.state = (mode == Mode.Off) ? State.Off : State.Pending;
    }

    /**
     * Accept one line for forwarding (pre-formatted). Rate-limits, then
     * enqueues if pending/on; a line discarded in the off state is ignored
     * (not counted as forward-dropped).
     * {@code nowMillis} is the caller's wall clock (used for the per-second
     * bucket). {@code src} is the per-line source tag (worker id, or null for
     * device). {@code level}s numerically above the floor are static-
     * filtered (not forwarded, not counted as drops).
     * Returns true if the line was queued, false if it was discarded
     * (off/closed/over-level) or dropped by the rate limit.
     */
    public synchronized boolean push(int level, long nowMillis, String src, String text) {
        // Level numbers grow with verbosity, so with minLevel 3 a debug line at 4 is rejected here
        // while a warn line at 2 passes.
        if (state == State.Off || closed || level > minLevel) {
            return false; // refused or outside the granted gate; local-only, not a drop
        }
        // floorDiv keeps negative times in the correct second, and curSec starts at Long.MIN_VALUE
        // so the first call always opens a new bucket; e.g. 12_999 and 13_000 fall into seconds 12
        // and 13.
        long sec = Math.floorDiv(nowMillis, 1000L);
        if (sec != curSec) {
            curSec = sec;
            inSec = 0;
        }
        // The 51st line within one second is counted as dropped and gets no sequence number; the
        // counter resets only when a later call falls in a different second.
        if (inSec >= MAX_LINES_PER_S) {
            dropped += 1L;
            return false;
        }
        inSec += 1;
        String msg = (text == null) ? "" : text;
        if (msg.length() > MAX_LINE_CHARS) {
            msg = msg.substring(0, MAX_LINE_CHARS);
        }
        // A null source becomes empty, and one longer than 64 chars keeps only its first 64.
        String s = (src == null) ? "" : src;
        if (src != null && src.length() > 64) {
            s = src.substring(0, 64);
        }
        buf.addLast(new Line(nowMillis, levelWord(level), msg, s, nextSeq++));
        // The cap is 5000 once On and 2000 while Pending; eviction takes the oldest lines from the
        // front, so the line just added survives and push still returns true, and each eviction is
        // reported with the next batch.
        int cap = (state == State.On) ? MAX_BUFFER : MAX_BUFFER_PENDING;
        while (buf.size() > cap) {
            buf.pollFirst();
            dropped += 1L;
        }
        return true;
    }

    /**
     * Apply the hub's registration decision: {@code allowed} (network gate)
     * and {@code autoAccept} (device-wide acceptance). Returns true only if
     * this call turned forwarding on.
     * Also adopts {@code grantedLevel} (the hub's gate) — unless the
     * producer configured a fixed floor (ownMinLevel set).
     */
    public synchronized boolean onRegistered(boolean allowed, boolean autoAccept, String grantedLevel) {
        connected = true;
        // Refused when the mode is Off, when the hub disallows, or when the hub does not
        // auto-accept and the mode is Auto; e.g. Auto with allowed true and autoAccept false is
        // refused, while On with the same answer is accepted.
        if (mode == Mode.Off || !allowed || (!autoAccept && mode != Mode.On)) {
            state = State.Off;
            // Refusal discards the queued lines, any unacked batch and the drop counts, since none
            // of them will be sent.
            buf.clear();
            inflight = new ArrayList<>();
            inflightId = 0L;
            dropped = 0L;
            return false;
        }
        state = State.On;
        // Mode==On deliberately bypasses auto_accept.
        if (ownMinLevel < 0) {
            // An unknown or null granted word falls back to 3; a fixed producer floor is left as
            // configured.
            minLevel = levelFromName(grantedLevel, 3);
        }
        return true;
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
        // A disconnect leaves On as On, so lines keep queueing under the 5000 cap while take()
        // returns null until the link is back.
        if (!connected) {
            // Resend an unanswered batch next session rather than lose it.
            requeue();
            if (state == State.Off && mode != Mode.Off) {
                state = State.Pending; // re-decide for the new connection
            }
        }
    }

    /**
     * Take the next batch to send, or null (off/closed state, one already
     * awaiting its ack, nothing to say, or not connected). A batch not acked
     * within {@link #ACK_TIMEOUT_MS} is requeued (not lost) and resent. Call
     * on a steady timer.
     */
    public synchronized Batch take(long nowMillis) {
        // A batch awaiting its ack for too long: put it back and resend.
        if (inflightId != 0L && (nowMillis - inflightAt) > ACK_TIMEOUT_MS) {
            // This check runs before the gates below, so a stale batch is requeued and can be
            // resent in the same call under a new id, after which a late ack for the old id is
            // ignored; e.g. a batch sent at 100_000 is requeued by a take at 115_001 but not by
            // one at 115_000.
            requeue();
        }
        // Only one batch is on the wire at a time; a new one is handed out only after ack, failed,
        // a timeout or a disconnect clears inflightId.
        if (closed || state != State.On || !connected || inflightId != 0L || buf.isEmpty()) {
            return null;
        }
        // E.g. with 450 queued lines, three takes, each followed by an ack, return 200, 200 and 50
        // lines.
        int n = Math.min(BATCH_LINES, buf.size());
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            lines.add(buf.pollFirst());
        }
        inflight = lines; // retained whole until the ack; resent on timeout/reconnect
        // Pre-increment makes the first id 1, so 0 stays free to mean that no batch is in flight.
        inflightId = ++batchCounter;
        inflightAt = nowMillis;
        inflightDropped = dropped;
        dropped = 0L; // now on the wire; re-added if the batch is re-queued
        // firstSeq is the oldest line's number; lines cannot be empty here because an empty queue
        // returned null above.
        return new Batch(inflightId, lines.get(0).seq, inflightDropped, new ArrayList<>(lines));
    }

    /**
     * Record a delivery ack for {@code batchId}: drop the retained copy, and
     * on {@code filter} stop forwarding (back to off).
     * Acks for a superseded id are ignored.
     */
    public synchronized void ack(long batchId, boolean filter) {
        // Zero, and any id other than the current batch (such as one already requeued after a
        // timeout), change nothing.
        if (batchId == 0L || batchId != inflightId) {
            return;
        }
        inflight = new ArrayList<>();
        inflightId = 0L;
        inflightDropped = 0L;
        if (filter) {
            // The hub no longer forwards this worker: stop, and drop anything
            // not yet sent.
            state = State.Off;
            buf.clear();
            dropped = 0L;
        }
    }

    /**
     * The batch wasn't delivered (or the send failed): requeue its lines to
     * resend. Ids not matching the inflight batch are ignored.
     */
    public synchronized void failed(long batchId) {
        // Uses the same id rule as ack; a matching failure puts the lines back at the front so the
        // next take resends them first.
        if (batchId == 0L || batchId != inflightId) {
            return;
        }
        requeue();
    }

    /** Producer no longer wants to forward. push() and take() become no-ops;
     *  buffered and inflight lines are discarded. */
    public synchronized void close() {
        // Closing leaves the state unchanged; push and take check the flag, and no method resets
        // it.
        closed = true;
        buf.clear();
        inflight = new ArrayList<>();
        inflightId = 0L;
    }

    // #endregion

    // #region Public observations

    public synchronized State getState() {
        return state;
    }

    public synchronized int buffered() {
        return buf.size();
    }

    public synchronized int getMinLevel() {
        return minLevel;
    }

    // #endregion

    // #region Implementation

    /** Put the awaiting batch's lines back at the front of the queue (order
     *  preserved) for resend; no-op if nothing is awaiting. */
    private void requeue() {
        // Walking from the end and adding each line to the front keeps the order: inflight [a,b,c]
        // ahead of queued [d] gives [a,b,c,d]. The cap is not applied here, so the queue can
        // exceed it until the next push.
        if (!inflight.isEmpty()) {
            for (int i = inflight.size() - 1; i >= 0; i--) {
                buf.addFirst(inflight.get(i));
            }
            dropped += inflightDropped; // this batch's pre-send drop count is still to report
        }
        // The id and the carried drop count are cleared even when nothing was inflight, so a later
        // ack for that id is ignored.
        inflight = new ArrayList<>();
        inflightId = 0L;
        inflightDropped = 0L;
    }

    // #endregion

    // #region Helper

    // Hard bounds.
    public static final int MAX_LINES_PER_S = 50;
    public static final int MAX_LINE_CHARS = 4000;
    public static final int MAX_BUFFER = 5000;
    public static final int BATCH_LINES = 200;
    public static final long ACK_TIMEOUT_MS = 15_000L;   // awaiting-ack window before resend

    /** Bound on the queue while the hub's decision is still pending. */
    public static final int MAX_BUFFER_PENDING = 2000;

    private final Mode mode;
    private final int ownMinLevel; // producer-side floor (0..5); negative = defer to the hub's granted gate
    private int minLevel; // effective floor for push(): ownMinLevel, else the granted gate (3 until first grant)
    private final ArrayDeque<Line> buf = new ArrayDeque<>();
    private State state;
    private boolean connected = false;
    private boolean closed = false; // producer gone for good
    private List<Line> inflight = new ArrayList<>(); // lines sent (or being sent) but not yet acked
    private long inflightId = 0L;     // id of the batch awaiting an ack (0 = none)
    private long inflightAt = 0L;     // when it was sent
    /**
     * Drop count carried by the inflight batch, kept apart so that requeue can add it back to
     * dropped.
     */
    private long inflightDropped = 0L;
    private long batchCounter = 0L;
    private long nextSeq = 0L;
    /**
     * Lines lost to the rate bound or to eviction since the last batch was taken.
     */
    private long dropped = 0L;
    private long curSec = Long.MIN_VALUE;
    /**
     * Lines accepted within the second held in curSec.
     */
    private int inSec = 0;

    // #endregion
}
