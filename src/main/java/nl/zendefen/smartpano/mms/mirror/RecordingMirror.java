package nl.zendefen.smartpano.mms.mirror;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import nl.zendefen.core.Logger;

/**
 * Copies recordings to the hub over TCP (default port {@value #DEFAULT_PORT}).
 *
 * <p>
 * The camera connects to the host part of mms_endpoint and streams the files of every recording
 * folder below the base folder. Once a recording has stopped, each of its files is verified with a
 * CRC32 per 4 MiB block, differing blocks are resent, and the hub confirms the file.
 *
 * <p>
 * Recordings the hub has not confirmed yet are kept in a state file and loaded again on the next
 * start, so they are copied when the hub is reachable again.
 *
 * <p>
 * Messages are JSON with a 4-byte big-endian length prefix; data messages carry their bytes right
 * after the JSON header.
 */
@SuppressWarnings({ "java:S1192", "java:S106" })
public final class RecordingMirror implements Closeable {

	/**
	 * Default mirror port on the hub.
	 */
	public static final int DEFAULT_PORT = 5602;
	/**
	 * Protocol version of this client.
	 */
	public static final int PROTOCOL = 1;

	static final int CHUNK = 1_048_576; // bytes per data message
	static final int BLOCK = 4 * 1_048_576; // verification block size
	static final int CRCS_PER_REQUEST = 64;
	static final int MAX_HEADER = 1 << 20;
	static final int MAX_RESEND_ROUNDS = 3;
	static final long RETRY_MILLIS = 5000;
	static final long PING_MILLIS = 10000;
	static final long STREAM_PASS_MAX = 16L * 1_048_576; // bytes sent per pass over a recording
	static final long ERROR_SHOWN_MILLIS = 5 * 60_000; // how long an old error stays in the telemetry

	/** Logging sink; defaults to {@link Logger}. */
	public interface Log {
		void info(String msg);

		void warning(String msg);

		void error(String msg);
	}

	private static final String logtag = "RecordingMirror";

	private final Gson gson = new Gson();
	private final File stateFile; // null = do not persist
	private final String appVersion;
	private final String device;
	private final Runnable threadSetup;
	private final Log log;

	private final Object lock = new Object(); // guards the state below
	private boolean enabled;
	private String host;
	private int port = DEFAULT_PORT;
	private boolean recordingActive;
	private final LinkedHashMap<String, Job> jobs = new LinkedHashMap<>(); // rec path → job, in insertion order
	private boolean stateDirty;
	private boolean closed;
	private Thread thread;

	private Socket socket; // worker thread only
	private String connectedTo;
	private DataOutputStream out;
	private DataInputStream in;
	private String begunRec; // recording begun on this connection
	private long connectionId;

	// Telemetry, read from other threads.
	private volatile String status = "off";
	private volatile long bytesSent;
	private volatile long behindBytes;
	private volatile String lastError; // shown while recent enough
	private volatile long lastErrorMillis;
	private volatile String lastComplete;

	private final byte[] buf = new byte[BLOCK];
	private long lastSendMillis;
	private String lastLoggedError; // warn only on a new error, not on every retry
	private static final class CoreLog implements Log {
		@Override public void info(String msg) {
			Logger.info(logtag, msg);
		}
		@Override public void warning(String msg) {
			Logger.warning(logtag, msg);
		}
		@Override public void error(String msg) {
			Logger.error(logtag, msg);
		}
	}

	/**
	 * Constructor with the core {@link Logger} as logging sink.
	 *
	 * @param stateFile   state file; null disables persistence
	 * @param appVersion  sent to the hub in the hello message
	 * @param device      sent to the hub in the hello message
	 * @param threadSetup run once on the worker thread before it starts working
	 */
	public RecordingMirror(File stateFile, String appVersion, String device, Runnable threadSetup) {
		this(stateFile, appVersion, device, threadSetup, new CoreLog());
	}
	/**
	 * @param stateFile   state file; null disables persistence
	 * @param appVersion  sent to the hub in the hello message
	 * @param device      sent to the hub in the hello message
	 * @param threadSetup run once on the worker thread before it starts working
	 * @param log         logging sink
	 */
	RecordingMirror(File stateFile, String appVersion, String device, Runnable threadSetup, Log log) {
		this.stateFile = stateFile;
		this.appVersion = appVersion == null ? "" : appVersion;
		this.device = device == null ? "" : device;
		this.threadSetup = threadSetup;
		this.log = log;
	}

	/**
	 * Starts the mirror thread, which first loads the state file. Does nothing when already
	 * started or closed.
	 */
	public void start() {
		synchronized (lock) {
			if (thread != null || closed) {
				return;
			}
			thread = new Thread(this::runGuarded, "RecordingMirror");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Stops the mirror thread and closes the socket. */
	@Override
	public void close() {
		Thread t;
		synchronized (lock) {
			closed = true;
			lock.notifyAll();
			t = thread;
		}
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
				// closing a dead socket
			}
		}
		if (t != null) {
			try {
				t.join(3000);
			} catch (InterruptedException ie) { // NOSONAR closing the mirror is best effort
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Applies the mirror settings. The worker picks them up on its next round; an open connection
	 * to another host is dropped then.
	 *
	 * @param enabled  whether recordings are copied
	 * @param endpoint endpoint whose host part is the hub
	 * @param mirPort  the hub's mirror port; out of range means {@link #DEFAULT_PORT}
	 */
	public void configure(boolean enabled, String endpoint, int mirPort) {
		String newHost = hostOf(endpoint);
		int newPort = mirPort > 0 && mirPort < 65536 ? mirPort : DEFAULT_PORT;
		synchronized (lock) {
			if (enabled == this.enabled && newPort == this.port && (newHost == null ? host == null : newHost.equals(host))) {
				return; // nothing to do
			}
			this.enabled = enabled;
			this.host = newHost;
			this.port = newPort;
			lock.notifyAll(); // re-evaluate now
		}
		// The worker re-connects lazily; an open socket to another host is closed there.
	}

	/**
	 * Host part of an endpoint (a bare host or a URL), null when unusable.
	 */
	static String hostOf(String endpoint) {
		if (endpoint == null || endpoint.trim().isEmpty()) {
			return null;
		}
		try {
			String uri = endpoint.trim();
			if (!uri.contains("://")) { // bare hosts need a scheme for URI to find the host
				uri = "http://" + uri;
			}
			String h = URI.create(uri).getHost();
			return h == null || h.isEmpty() ? null : h;
		} catch (IllegalArgumentException iae) {
			return null;
		}
	}

	/**
	 * The path of a recording folder relative to the base folder, with '/' separators. Null when
	 * the folder is not below the base folder or the path is not a valid relative path.
	 */
	static String relativeRec(File folder, String base) {
		if (folder == null || base == null || base.isEmpty()) {
			return null;
		}
		String f = folder.getAbsolutePath().replace('\\', '/');
		String b = new File(base).getAbsolutePath().replace('\\', '/');
		while (b.endsWith("/") && b.length() > 1) { // a filesystem root ends with '/' and must stay intact
			b = b.substring(0, b.length() - 1);
		}
		if (!f.startsWith(b + "/")) {
			return null;
		}
		String rec = f.substring(b.length() + 1);
		while (rec.endsWith("/")) {
			rec = rec.substring(0, rec.length() - 1);
		}
		return validRelative(rec) ? rec : null;
	}

	/**
	 * Safe relative posix path: no leading slash, no backslash, no NUL, no empty or dot segments
	 * (path traversal guard).
	 */
	static boolean validRelative(String path) {
		if (path == null || path.isEmpty() || path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf('\u0000') >= 0) {
			return false;
		}
		for (String seg : path.split("/", -1)) {
			if (seg.isEmpty() || seg.startsWith(".")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A recording started. Starting the same folder again reuses its job, which copies the whole
	 * folder.
	 */
	public void recordingStarted(File rec, String baseFolderPath) {
		String r = relativeRec(rec, baseFolderPath);
		synchronized (lock) {
			recordingActive = true;
			if (!enabled) {
				return;
			}
			if (r == null) {
				log.warning("Recording folder " + rec + " is not below " + baseFolderPath + ": not copied");
				return;
			}
			Job job = jobs.get(r);
			if (job == null) {
				job = new Job(r, rec);
				jobs.put(r, job);
			}
			job.folder = rec;
			job.finished = false;
			stateDirty = true; // the persistent list changed: the worker saves it
			lock.notifyAll();
		}
	}

	/**
	 * A recording stopped. Only marks its job as finished; the job stays pending until the hub
	 * confirmed the copy.
	 */
	public void recordingStopped(File rec, String baseFolderPath) {
		String r = relativeRec(rec, baseFolderPath);
		synchronized (lock) {
			recordingActive = false;
			Job job = r == null ? null : jobs.get(r);
			if (job != null) {
				job.finished = true;
			}
			lock.notifyAll();
		}
	}

	/**
	 * Telemetry rows as name/value pairs.
	 */
	public List<String[]> telemetry() {
		List<String[]> rows = new ArrayList<>();
		int pending;
		synchronized (lock) {
			pending = jobs.size();
		}
		rows.add(new String[] { "Copy to hub", status });
		rows.add(new String[] { "Copy to hub sent (MB)", Long.toString(bytesSent / 1_000_000) });
		rows.add(new String[] { "Copy to hub behind (MB)", Long.toString(behindBytes / 1_000_000) });
		rows.add(new String[] { "Copy to hub recordings pending", Integer.toString(pending) });
		String err = lastError;
		if (err != null && System.currentTimeMillis() - lastErrorMillis < ERROR_SHOWN_MILLIS) {
			rows.add(new String[] { "Copy to hub last error", err });
		}
		if (lastComplete != null) {
			rows.add(new String[] { "Copy to hub last complete", lastComplete });
		}
		return rows;
	}

	/**
	 * Whether mirroring is enabled.
	 */
	public boolean isEnabled() {
		synchronized (lock) {
			return enabled;
		}
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * Worker thread body with a last-resort guard: anything escaping the loop ends up in the
	 * status, the telemetry and the log instead of silently killing the worker.
	 */
	private void runGuarded() {
		try {
			run();
		} catch (Throwable e) {
			status = "stopped by an internal error: " + e;
			lastError = e.toString();
			lastErrorMillis = System.currentTimeMillis();
			disconnect();
			try {
				log.error("Copy to hub stopped: " + e);
			} catch (Throwable ignored) { // logging must not throw out of the guard
			}
		}
	}

	private void run() {
		Runnable setup = threadSetup;
		if (setup != null) {
			try {
				setup.run();
			} catch (RuntimeException ex) {
				log.warning("Thread setup failed: " + ex.getMessage());
			}
		}
		loadState();
		while (true) {
			Job job = null;
			boolean finish = false;
			boolean stop;
			boolean on = false;
			String hubHost = null;
			int hubPort = 0;
			String stateToSave = null;
			synchronized (lock) {
				stop = closed;
				if (!stop) {
					if (stateDirty) {
						stateToSave = stateJson(); // written outside the lock
						stateDirty = false;
					}
					on = enabled;
					hubHost = host;
					hubPort = port;
					job = pickJob();
					finish = job != null && job.finished;
				}
			}
			if (stop) {
				disconnect();
				synchronized (lock) {
					if (stateDirty) {
						stateToSave = stateJson();
					}
				}
				if (stateToSave != null) {
					saveState(stateToSave);
				}
				return;
			}
			if (stateToSave != null) {
				saveState(stateToSave);
			}
			try {
				if (!on || hubHost == null) {
					disconnect();
					status = on ? "no hub address (mms_endpoint)" : "off";
					pause(2000);
					continue;
				}
				connect(hubHost, hubPort);
				if (job == null) {
					if (System.currentTimeMillis() - lastSendMillis >= PING_MILLIS) {
						request(message("ping"), "pong"); // doubles as link monitor
					}
					behindBytes = 0;
					status = "connected to " + hubHost + ':' + hubPort + ", nothing to copy";
					pause(1000);
					continue;
				}
				begin(job);
				if (!finish) {
					long sent = streamPass(job);
					status = "copying " + job.rec + " (" + behindBytes / 1_000_000 + " MB behind)";
					if (sent == 0) { // all files are at their current end
						if (System.currentTimeMillis() - lastSendMillis >= PING_MILLIS) {
							request(message("ping"), "pong");
						}
						pause(250);
					}
				} else if (finishJob(job)) {
					boolean removed = false;
					synchronized (lock) {
						if (job.finished && jobs.get(job.rec) == job) { // a restarted recording must not be dropped
							jobs.remove(job.rec);
							stateDirty = true;
							removed = true;
						}
					}
					if (removed && job.confirmed) {
						lastComplete = job.rec;
						log.info("Recording " + job.rec + " is complete on the hub");
					}
				}
			} catch (IOException e) {
				String err = e.getMessage() == null ? e.toString() : e.getMessage();
				lastError = err;
				lastErrorMillis = System.currentTimeMillis();
				status = "hub " + hubHost + ':' + hubPort + " not reachable or refused (" + err + "), retrying";
				if (!err.equals(lastLoggedError)) { // one line per error, not per retry
					log.warning("Copy to hub: " + err);
				}
				lastLoggedError = err;
				disconnect();
				pause(RETRY_MILLIS);
			} catch (RuntimeException e) {
				lastError = e.toString();
				lastErrorMillis = System.currentTimeMillis();
				log.error("Copy to hub failed: " + e);
				disconnect();
				pause(RETRY_MILLIS);
			}
		}
	}

	/**
	 * The job to work on: a recording that is still running first, nothing else while a recording
	 * is active, otherwise the oldest pending one.
	 */
	private Job pickJob() {
		for (Job j : jobs.values()) {
			if (!j.finished) {
				return j;
			}
		}
		if (recordingActive) {
			return null; // finished recordings wait while a recording is active
		}
		Iterator<Job> it = jobs.values().iterator();
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * True when finishing a job must stop: the mirror is closed or disabled, or a recording is
	 * active.
	 */
	private boolean pauseRequested() {
		synchronized (lock) {
			return closed || !enabled || recordingActive;
		}
	}

	/**
	 * Waits on the lock; configuration changes, recording starts and stops and close wake the
	 * thread early.
	 */
	private void pause(long millis) {
		synchronized (lock) {
			if (closed) {
				return; // a close must not wait out the pause
			}
			try {
				lock.wait(millis);
			} catch (InterruptedException e) { // NOSONAR stop requests are polled via closed
				closed = true;
			}
		}
	}

	// ------------------------------------------------------------------------------------------

	private void connect(String hostName, int hostPort) throws IOException {
		String target = hostName + ':' + hostPort;
		if (socket != null && target.equals(connectedTo)) {
			return;
		}
		disconnect();
		status = "connecting to " + target;
		Socket s = new Socket();
		try {
			s.setSendBufferSize(CHUNK);
			s.setKeepAlive(true);
			s.setTcpNoDelay(true);
			s.connect(new InetSocketAddress(hostName, hostPort), 3000);
			s.setSoTimeout(60000);
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), CHUNK / 4));
			in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 64 * 1024));
			connectedTo = target;
			begunRec = null; // a new connection begins every recording over
			connectionId++;
			JsonObject hello = message("hello");
			hello.addProperty("proto", PROTOCOL);
			hello.addProperty("app", "SmartPanoVideo");
			hello.addProperty("version", appVersion);
			hello.addProperty("device", device);
			request(hello, "hello");
			log.info("Connected to the hub's recording copy receiver at " + target);
			lastLoggedError = null; // the next error logs again
		} catch (IOException e) {
			disconnect();
			try {
				s.close();
			} catch (IOException ignored) {
				// closing a dead socket
			}
			throw e;
		}
	}

	private void disconnect() {
		Socket s = socket;
		socket = null;
		out = null;
		in = null;
		connectedTo = null;
		begunRec = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
				// closing a dead socket
			}
		}
	}

	private static JsonObject message(String t) {
		JsonObject m = new JsonObject();
		m.addProperty("t", t);
		return m;
	}

	private void send(JsonObject m, byte[] payload, int payloadLen) throws IOException {
		DataOutputStream o = out;
		if (o == null) {
			throw new IOException("not connected");
		}
		byte[] json = gson.toJson(m).getBytes(StandardCharsets.UTF_8);
		o.writeInt(json.length);
		o.write(json);
		if (payloadLen > 0) {
			o.write(payload, 0, payloadLen);
		}
		lastSendMillis = System.currentTimeMillis();
	}

	private JsonObject request(JsonObject m, String expect) throws IOException {
		send(m, null, 0);
		out.flush();
		int len = in.readInt();
		if (len <= 0 || len > MAX_HEADER) {
			throw new IOException("invalid reply from the hub");
		}
		byte[] data = new byte[len];
		in.readFully(data);
		JsonObject reply;
		try {
			reply = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException bad) {
			throw new IOException("invalid reply from the hub: " + bad.getMessage());
		}
		String t = reply.has("t") ? reply.get("t").getAsString() : "";
		if ("error".equals(t)) {
			throw new IOException("hub refused: " + (reply.has("msg") ? reply.get("msg").getAsString() : "?"));
		}
		if (!expect.equals(t)) {
			throw new IOException("unexpected reply '" + t + "' from the hub (expected '" + expect + "')");
		}
		return reply;
	}

	/**
	 * Ensures the rec is begun on the hub and, on a new connection, the send state matches its
	 * 'have' reply.
	 */
	private void begin(Job job) throws IOException {
		if (job.rec.equals(begunRec)) {
			return;
		}
		JsonObject m = message("begin");
		m.addProperty("rec", job.rec);
		JsonObject have = request(m, "have");
		begunRec = job.rec;
		if (job.connection != connectionId) {
			// a new connection: continue from the sizes the hub reports
			job.connection = connectionId;
			Map<String, Long> hubHas = new HashMap<>();
			if (have.has("files") && have.get("files").isJsonObject()) {
				for (Map.Entry<String, JsonElement> e : have.getAsJsonObject("files").entrySet()) {
					hubHas.put(e.getKey(), e.getValue().getAsLong());
				}
			}
			job.sent.clear();
			job.sent.putAll(hubHas);
			job.verifiedBlocks.clear();
			job.done.retainAll(hubHas.keySet());
		}
	}

	/**
	 * Files under a folder (at most five levels deep) as a path-sorted list, excluding entries
	 * whose name starts with a dot.
	 */
	static List<File> listFiles(File folder) {
		List<File> result = new ArrayList<>();
		collect(folder, result, 0);
		result.sort((a, b) -> a.getPath().compareTo(b.getPath()));
		return result;
	}

	private static void collect(File dir, List<File> out, int depth) {
		File[] children = dir.listFiles();
		if (children == null || depth > 4) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.getName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				collect(child, out, depth + 1);
			} else if (child.isFile()) {
				out.add(child);
			}
		}
	}

	private String relOf(Job job, File file) {
		String rec = job.folder.getAbsolutePath().replace('\\', '/');
		String f = file.getAbsolutePath().replace('\\', '/');
		return job.rec + '/' + f.substring(rec.length() + 1);
	}

	/**
	 * Reads up to length bytes at an offset into the reusable shared buffer.
	 */
	private int readAt(File file, long offset, int length) throws IOException {
		int total = 0;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(offset);
			while (total < length) {
				int n = raf.read(buf, total, length - total);
				if (n < 0) {
					break;
				}
				total += n;
			}
		}
		return total;
	}

	private void sendData(String rel, long offset, int length) throws IOException {
		JsonObject m = message("data");
		m.addProperty("f", rel);
		m.addProperty("off", offset);
		m.addProperty("len", length);
		send(m, buf, length);
		bytesSent += length;
	}

	/**
	 * One pass over a recording's files: up to STREAM_PASS_MAX in total, without waiting for
	 * replies.
	 *
	 * @return bytes streamed in this pass
	 */
	private long streamPass(Job job) throws IOException {
		long behind = 0;
		long pass = 0;
		for (File file : listFiles(job.folder)) {
			String rel = relOf(job, file);
			if (!validRelative(rel)) {
				continue;
			}
			long size = file.length();
			Long sent = job.sent.get(rel);
			long offset = sent == null ? 0 : sent;
			while (offset < size && pass < STREAM_PASS_MAX) {
				int n = readAt(file, offset, (int) Math.min(CHUNK, size - offset));
				if (n <= 0) {
					break;
				}
				sendData(rel, offset, n);
				offset += n;
				pass += n;
			}
			job.sent.put(rel, offset);
			if (offset != (sent == null ? 0 : sent)) {
				job.done.remove(rel); // new data invalidates the verification
				job.verifiedBlocks.remove(rel);
			}
			behind += Math.max(0, size - offset);
		}
		behindBytes = behind;
		if (pass > 0) {
			out.flush();
		}
		return pass;
	}

	private long[] blockCrcs(File file, long size, int firstBlock, int count) throws IOException {
		long[] result = new long[count];
		CRC32 crc = new CRC32();
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			for (int i = 0; i < count; i++) {
				long offset = (long) (firstBlock + i) * BLOCK;
				int n = (int) Math.min(BLOCK, size - offset);
				raf.seek(offset);
				raf.readFully(buf, 0, n);
				crc.reset();
				crc.update(buf, 0, n);
				result[i] = crc.getValue();
			}
		}
		return result;
	}

	/**
	 * Asks the hub to verify CRCs.
	 *
	 * @return indices of differing blocks
	 */
	private List<Integer> verify(String rel, long size, int firstBlock, long[] crcs) throws IOException {
		JsonObject m = message("verify");
		m.addProperty("f", rel);
		m.addProperty("size", size);
		m.addProperty("block", BLOCK);
		m.addProperty("first", firstBlock);
		JsonArray arr = new JsonArray();
		for (long c : crcs) {
			arr.add(c);
		}
		m.add("crc", arr);
		JsonObject reply = request(m, "verify");
		List<Integer> bad = new ArrayList<>();
		if (reply.has("bad") && reply.get("bad").isJsonArray()) {
			for (JsonElement e : reply.getAsJsonArray("bad")) {
				bad.add(e.getAsInt());
			}
		}
		return bad;
	}

	private void resendBlock(File file, String rel, long size, int block) throws IOException {
		long offset = (long) block * BLOCK;
		long end = Math.min(size, offset + BLOCK);
		for (; offset < end; offset += CHUNK) {
			int len = (int) Math.min(CHUNK, end - offset);
			int have = readAt(file, offset, len);
			if (have != len) {
				throw new IOException(rel + " became shorter while it was being checked");
			}
			sendData(rel, offset, have);
		}
	}

	/**
	 * Streams the remainder of a recording and verifies every file until consistent.
	 *
	 * @return true when the job is over (complete on the hub, or its folder is gone), false when
	 *         a pause was requested in between; verification resumes at the last verified block
	 */
	private boolean finishJob(Job job) throws IOException {
		// catch up first
		while (true) {
			long sent = streamPass(job);
			if (sent <= 0) {
				break;
			}
			status = "copying the rest of " + job.rec + " (" + behindBytes / 1_000_000 + " MB)";
			if (pauseRequested()) {
				return false;
			}
		}
		if (!job.folder.isDirectory()) {
			// the recording folder is gone: the job is dropped without confirmation
			job.confirmed = false;
			lastError = "recording folder " + job.folder + " is gone on the camera; its copy on the hub stays unconfirmed";
			lastErrorMillis = System.currentTimeMillis();
			log.error(lastError);
			return true;
		}
		for (File file : listFiles(job.folder)) {
			String rel = relOf(job, file);
			if (!validRelative(rel) || job.done.contains(rel)) {
				continue;
			}
			long size = file.length();
			int blocks = (int) ((size + BLOCK - 1) / BLOCK); // an empty file has none
			Integer startObj = job.verifiedBlocks.get(rel);
			int start = startObj == null ? 0 : startObj;
			while (start < blocks) {
				if (pauseRequested()) {
					return false;
				}
				int count = Math.min(CRCS_PER_REQUEST, blocks - start);
				long[] crcs = blockCrcs(file, size, start, count);
				List<Integer> bad = verify(rel, size, start, crcs);
				int round = 0;
				while (!bad.isEmpty()) {
					if (++round > MAX_RESEND_ROUNDS) {
						throw new IOException(rel + ": blocks still differ after " + MAX_RESEND_ROUNDS + " attempts");
					}
					for (int block : bad) {
						resendBlock(file, rel, size, block);
					}
					bad = verify(rel, size, start, crcs);
				}
				start += count;
				job.verifiedBlocks.put(rel, start); // resume here on the same connection
				status = String.format(Locale.US, "checking %s: %d of %d blocks", rel, start, blocks);
			}
			JsonObject done = message("done");
			done.addProperty("f", rel);
			done.addProperty("size", size);
			request(done, "done");
			job.done.add(rel);
		}
		JsonObject end = message("end");
		end.addProperty("rec", job.rec);
		request(end, "end");
		job.confirmed = true;
		status = "complete: " + job.rec;
		return true;
	}

	// ------------------------------------------------------------------------------------------

	private String stateJson() { // always called under lock
		JsonArray jobsArray = new JsonArray();
		for (Job job : jobs.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("rec", job.rec);
			o.addProperty("folder", job.folder.getAbsolutePath());
			jobsArray.add(o);
		}
		JsonObject root = new JsonObject();
		root.add("jobs", jobsArray);
		return gson.toJson(root);
	}

	private void saveState(String json) {
		if (stateFile == null) {
			return; // persistence disabled
		}
		File tmp = new File(stateFile.getPath() + ".tmp");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
			w.write(json);
		} catch (IOException e) {
			log.warning("Could not save " + tmp + ": " + e.getMessage());
			return;
		}
		if (!tmp.renameTo(stateFile)) {
			if (!stateFile.delete() || !tmp.renameTo(stateFile)) { // renameTo may fail on an existing target
				log.warning("Could not replace " + stateFile);
			}
		}
	}

	private void loadState() {
		if (stateFile == null || !stateFile.isFile()) {
			return;
		}
		try (Reader r = new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8)) {
			JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
			synchronized (lock) {
				for (JsonElement e : root.getAsJsonArray("jobs")) {
					JsonObject o = e.getAsJsonObject();
					String rec = o.get("rec").getAsString();
					if (!validRelative(rec) || jobs.containsKey(rec)) {
						continue;
					}
					Job job = new Job(rec, new File(o.get("folder").getAsString()));
					job.finished = true; // recordings from a previous session are no longer written
					jobs.put(rec, job);
				}
			}
			log.info("Recordings still to complete on the hub: " + jobs.size());
		} catch (IOException | RuntimeException e) {
			log.warning("Could not read " + stateFile + ": " + e.getMessage());
		}
	}

	/**
	 * A recording to copy, pending until the hub confirmed it.
	 */
	static final class Job {
		final String rec; // relative recording path, the key on the hub
		File folder; // updated when the recording starts again
		boolean finished; // the recording stopped; the job ends when the copy is complete
		boolean confirmed; // the hub confirmed the whole recording
		long connection = -1; // connection id for which 'sent' is authoritative
		final Map<String, Long> sent = new HashMap<>(); // relative path → bytes the hub holds
		final Map<String, Integer> verifiedBlocks = new HashMap<>(); // next block to verify
		final Set<String> done = new HashSet<>(); // relative paths already verified and confirmed

		Job(String rec, File folder) {
			this.rec = rec;
			this.folder = folder;
		}
	}
}
