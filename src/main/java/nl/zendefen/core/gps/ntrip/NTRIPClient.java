/*
 * Runs one background thread that opens a TCP socket to an NTRIP caster, sends an HTTP/1.0 GET for
 * the configured mountpoint with optional Basic credentials, and then streams every received byte
 * to a listener. The constructor starts the thread at once. The thread loops through connect,
 * readLoop and a three second pause after any failure until disconnect clears its run flag. While
 * connected, callers may push NMEA GGA sentences through sendLocation, which shares the socket
 * streams with the thread and is throttled by the configured interval. A send that fails with a
 * broken pipe marks the settings invalid, which makes every later pass of the loop fail before
 * connecting.
 */
package nl.zendefen.core.gps.ntrip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.core.utils.Base64;

/**
 * A very simplified NTRIP client implementation for reading RTCM3 data streams.
 */
public class NTRIPClient
{
	private static final String logtag = "NTRIPClient";

	private final NTRIPConfiguration config;
	private final NTRIPResponseListener listener;

	/**
	 * Set in the constructor and cleared by disconnect(boolean); a disconnected client is never
	 * restarted.
	 */
	private ListenThread thread;

	private static final byte[] crlf = { (byte) 13, (byte) 10 };

	private Socket nsocket;

	private InputStream nis = null;
	private OutputStream nos = null;

	/**
	 * GGA sentences written once after the request headers; cleared only after a connect that
	 * returns without throwing, so a failed first attempt sends them again on the retry.
	 */
	private String[] cfg_initial_ggas = new String[] { };

	private long stat_n_reconnects = 0;

	/**
	 * The last time we sent NMEA data to the NTRIP server
	 */
	private long nmea_last_send_time_millis = 0; // milliseconds

	/**
	 * Set to true when sending to the server fails with a broken pipe, i.e. the NTRIP settings are considered wrong.
	 */
	private volatile boolean invalid_settings = false;

	/**
	 * Offset of the first body byte inside the stream, so a consumer of OnNTRIPMessage can skip
	 * the header bytes that are also delivered to it.
	 */
	private int headerCharCount = 0;

	public NTRIPClient(NTRIPConfiguration cfg, NTRIPResponseListener listener, String[] gga_sentences)
	{
		config = Objects.requireNonNull(cfg);
		this.listener = Objects.requireNonNull(listener);

		cfg_initial_ggas = Objects.requireNonNull(gga_sentences);

		Logger.debug(logtag, "Creating NTRIP client for the following connection: \n" + cfg.toString());
		Logger.debug(logtag, "Starting NTRIP ListenThread for the first time");

		// Creating ListenThread starts the connection thread immediately, so the client is live as
		// soon as construction returns.
		thread = new ListenThread(this);
	}

	public boolean connected()
	{
		// Reports true for a socket that was once connected, even after it is closed, because
		// isConnected does not reset; sendLocation checks isClosed as well.
		return nsocket != null && nsocket.isConnected();
	}

	/**
	 * Format an NTRIP authorized GET request
	 */
	private String formatRequestHeadersAndEOL()
	{
		String username = config.getUsername();
		String password = config.getPassword();
		String mountpoint = config.getMountpoint();
		// A null password becomes empty, so a username alone still yields "user:" in the Basic
		// credentials.
		if(password == null) password = "";

		String header = "GET /" + mountpoint + " HTTP/1.0\r\n";
		header += "User-Agent: NTRIP LefebureNTRIPClient/20131124\r\n";
		header += "Accept: */*\r\n";
		header += "Connection: close\r\n";

		if(username != null && !username.isEmpty())
		{
			String unpw = username + ":" + password;
			String encoded = toBase64(unpw);
			header += "Authorization: Basic " + encoded + "\r\n";
		}

		// The empty line ends the request headers; readLoop looks for the same CRLFCRLF marker in
		// the reply.
		header += "\r\n";

		return header;
	}

	/**
	 * Matches status lines by prefix, allowing a protocol version before the 401 status; other header
	 * lines are ignored and no call is made when none match, so the stream still runs.
	 */
	private void processHeaders(String[] split)
	{
		for(String l : split)
		{
			if(l.startsWith("401 Unauthorized") || l.matches("\\S+ 401 Unauthorized.*"))
			{
				String result = "NTRIP: Unauthorized!";
				listener.OnNTRIPError(result);
				listener.OnNTRIPError(l);
			}
			else if(l.startsWith("ICY 200 OK"))
			{
				listener.OnNTRIPConnect(l);
			}
			else if(l.startsWith("SOURCETABLE 200 OK"))
			{
				listener.OnNTRIPInfo("NTRIP: Downloading stream list");
				listener.OnNTRIPInfo(l);
			}
		}
	}

	private void readLoop() throws IOException
	{
		// readLoop returns only by throwing: end of stream, a read timeout after 120 s from the
		// socket setting, or a closed socket.
		byte[] buf = new byte[4096];

		int cnt;
		String hdr = "";
		boolean processedHeaders = false;

		while(true)
		{
			cnt = nis.read(buf, 0, buf.length);

			if(cnt == -1)
			{
				// end of stream reached. Raise an IOException.
				throw new IOException("NTRIP read returned -1, which means that the connection has been closed or lost!");
			}

			// Every chunk, header bytes included, goes to the listener before any header parsing.
			listener.OnNTRIPMessage(Arrays.copyOfRange(buf, 0, cnt));

			// Headers accumulate only until the text reaches 1024 characters; a reply without
			// CRLFCRLF by then is never parsed and processHeaders is not called.
			if(!processedHeaders && hdr.length() < 1024)
			{
				// Bytes are decoded with the platform default charset, so a multi-byte character
				// split across reads may decode wrongly.
				hdr += new String(buf, 0, cnt);

				int si = hdr.indexOf("\r\n\r\n");

				if(si != -1)
				{
					// end of headers is reached.
					// we expect here that when the RTCM3 message comes in, it also fully fits in the first read operation.
					this.headerCharCount = si + "\r\n\r\n".length();
					Logger.debug(logtag, "NTRIP content started after " + headerCharCount + " characters of HTTP headers");

					hdr = hdr.substring(0, si);

					String[] split = hdr.split("\r\n");
					processHeaders(split);

					processedHeaders = true;
				}
			}
		}
	}

	/**
	 * Estabilish connection, authorize and CD to mountpoint
	 */
	private void connect() throws Exception
	{
		try
		{
			String cfg_server = this.config.getHost();
			String cfg_mountpoint = this.config.getMountpoint();
			String cfg_username = this.config.getUsername();

			int port = this.config.getPort();
			InetSocketAddress addr = new InetSocketAddress(cfg_server, port);

			String str = "Attempting connection to: " + cfg_server + ":" + port +
				" Using mountpoint: " + cfg_mountpoint + " Username:" + cfg_username;

			Logger.debug(logtag, str);
			listener.OnNTRIPInfo(str);

			Socket previous = nsocket;
			if(previous != null)
			{
				try
				{
					previous.close();
				}
				catch(IOException e)
				{
				}
			}

			nsocket = new Socket();
			// Connecting gives up after 10 s, raising SocketTimeoutException, which is reported
			// and rethrown to the retry loop.
			nsocket.connect(addr, 10000);
			nsocket.setSoTimeout(120000);
			nis = nsocket.getInputStream();
			nos = nsocket.getOutputStream();

			String headers = formatRequestHeadersAndEOL();

			nos.write(headers.getBytes(StandardCharsets.UTF_8));

			// send initial NMEA GPGGA points where this RTK session should be as we are aiming to have the RTCM3 point to that location
			if(config.getRTKInputFormat() == RTKInputFormat.NMEA_GPGGA && cfg_initial_ggas.length > 0)
			{
				int delay = config.getNMEASendIntervalMillis();
				if(delay > 0)
				{
					Thread.sleep(delay);
				}

				String ggas = String.join("\r\n", cfg_initial_ggas) + "\r\n";
				nos.write(ggas.getBytes(StandardCharsets.UTF_8));
			}

			listener.OnNTRIPInfo("Connected to NTRIP socket. Starting read loop");
		}
		catch(SocketTimeoutException ste)
		{
			listener.OnNTRIPError("NTRIP connection timed out!");
			throw ste;
		}
		catch(SocketException se)
		{
			listener.OnNTRIPError("NTRIP connection error! " + se.getMessage());
			throw se;
		}
		catch(Exception ex)
		{
			listener.OnNTRIPError("NTRIP exception: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Returns true only when the sentence was written; false when not connected, when throttled,
	 * or when the write failed.
	 */
	public synchronized boolean sendLocation(String nmea)
	{
		Objects.requireNonNull(nmea);

		if(config.getRTKInputFormat() != RTKInputFormat.NMEA_GPGGA)
		{
			// Thrown rather than returned, so callers must check the input format before calling.
			throw new IllegalStateException("Rejecting to send NMEA data to an NTRIP connection that is configured not to accept NMEA data");
		}

		Socket sock = nsocket;
		OutputStream out = nos;
		if(sock == null || out == null || !sock.isConnected() || sock.isClosed())
		{
			String warning = "Not sending NMEA data to NTRIP server as we are not connected!";
			Logger.warning(logtag, warning);
			return false;
		}

		long now = System.currentTimeMillis();

		long sendInterval = config.getNMEASendIntervalMillis();
		// The last send time starts at 0, so the first call always passes; with interval 5000 and
		// a last send at 10000, a call at 13000 returns false and one at 15000 writes.
		if(sendInterval > 0 && (now - nmea_last_send_time_millis) < sendInterval)
		{
			return false;
		}

		Logger.debug(logtag, "Sending NMEA to NTRIP: " + nmea);

		// A missing CRLF terminator is appended so each sentence reaches the caster as its own
		// line.
		if(!nmea.endsWith("\r\n"))
		{
			nmea += "\r\n";
		}

		try
		{
			out.write(nmea.getBytes(StandardCharsets.UTF_8));
			nmea_last_send_time_millis = now;

			return true;
		}
		catch(Exception ex)
		{
			String msg = "Error sending NMEA to NTRIP: " + ex.getMessage();
			Logger.error(logtag, msg);

			// A broken pipe sets invalid_settings without calling the listener; the listener
			// thread reports it on its next pass.
			String errmsg = ex.getMessage().toLowerCase();
			if(errmsg.contains("broken pipe"))
			{
				invalid_settings = true;
			}
			else
			{
				listener.OnNTRIPError("NTRIPClient SendDataToNetwork: Message send failed. Caught an exception: " + ex.getMessage());
			}
		}

		return false;
	}

	/**
	 * Clears the run flag before closing the socket, so the exception that close raises in the
	 * blocked read makes the thread leave its loop instead of reconnecting.
	 */
	private void disconnect(boolean stopthread)
	{
		if(stopthread && thread != null) thread.stop(false);

		try
		{
			if(nsocket != null)
			{
				Logger.debug(logtag, "Disconnecting NTRIP Client");
				if(nis != null) nis.close();
				if(nos != null) nos.close();
				nsocket.close();
			}
		}
		catch(Exception e)
		{
		}

		nis = null;
		nos = null;
		nsocket = null;

		if(stopthread && this.thread != null)
		{
			// The second stop call joins, waiting for the listener thread to finish after the
			// streams are closed.
			this.thread.stop(true);
		}

		this.thread = null;
	}

	public void disconnect()
	{
		disconnect(true);
	}

	@Override
	protected void finalize()
	{
		disconnect();
	}

	// Listener thread
	private class ListenThread implements Runnable
	{
		private final NTRIPClient mInstance;
		private Thread mThread;
		private volatile boolean mRun = true;

		public ListenThread(NTRIPClient instance)
		{
			mInstance = Objects.requireNonNull(instance);
			mThread = new Thread(this, "NTRIPClientThread");

			Logger.debug(logtag, "Starting NTRIP client thread");
			mThread.start();
		}

		@Override
		public void run()
		{
			// The reconnect count restarts at zero each time the thread begins running.
			mInstance.stat_n_reconnects = 0;

			while(mRun)
			{
				try
				{
					if(invalid_settings)
					{
						// Thrown on every pass once set, so the loop reports this error and sleeps
						// three seconds repeatedly until stopped.
						throw new Exception("Invalid settings for NTRIP! Please verify ntrip details.");
					}

					mInstance.connect();

					// initial GGA sentences are only sent on the first connection
					mInstance.cfg_initial_ggas = new String[] { };

					if(connected() && !invalid_settings)
					{
						// readloop will throw exceptions to break out
						mInstance.readLoop();
					}
				}
				catch(Exception ex)
				{
					// An exception while still running means a lost or failed connection; after
					// stop it is the expected result of closing the socket.
					if(mRun)
					{
						Logger.error(logtag, "NTRIP listener thread encountered fatal error and will attempt reconnection in three seconds! " + ex.getMessage());
						listener.OnNTRIPError("NTRIP: " + ex.getMessage());

						try
						{
							Thread.sleep(3000);
						}
						catch(InterruptedException e)
						{
						}
					}
					else
					{
						Logger.debug(logtag, "Breaking from NTRIPClient thread loop as mRun is false");
						Logger.debug(logtag, "Triggered by exception: " + ex.getMessage());
						break;
					}
				}

				// Counted after every failed pass, including the very first connection attempt, so
				// the value is the number of passes that ended rather than strictly reconnects.
				mInstance.stat_n_reconnects++;
			}
		}

		public Thread getThread()
		{
			return mThread;
		}

		/**
		 * With join false only the flag is cleared; with true the caller blocks until run returns
		 * and the thread reference is dropped.
		 */
		public void stop(boolean join)
		{
			mRun = false;
			Logger.debug(logtag, "Triggered stop of NTRIP client thread");

			if(join && mThread != null)
			{
				try
				{
					mThread.join();
				}
				catch(InterruptedException e)
				{
				}
				mThread = null;
			}
		}
	}

	private static String toBase64(String str)
	{
		return Base64.encode(str);
	}

	public long getReconnectCount()
	{
		return stat_n_reconnects;
	}

	/**
	 * Zero until the header terminator has been seen on a connection.
	 */
	public int getHeaderCharacterCount()
	{
		return this.headerCharCount;
	}
}
