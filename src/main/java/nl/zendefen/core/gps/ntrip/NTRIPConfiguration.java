/*
 * Holds the NTRIP caster address, port, mountpoint, credentials, display name, protocol, input
 * format and GGA send interval that NTRIPClient reads when connecting and sending. Fields keep
 * defaults (port 2101, NMEA GGA input every 5000 ms, protocol V1) unless set, and getIsValid
 * checks only host, port and mountpoint. The class extends SerializableBase, so instances can be
 * built through the no-argument constructor and filled field by field.
 */
package nl.zendefen.core.gps.ntrip;

import java.util.Locale;

import nl.zendefen.core.gps.ntrip.novatel.WellknownMountPoint;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.core.utils.json.SerializableBase;

public class NTRIPConfiguration extends SerializableBase
{
	public NTRIPConfiguration() {}

	public NTRIPConfiguration(String host, int port, String mountpoint)
	{
		this(host, port, mountpoint, null);
	}

	public NTRIPConfiguration(String host, int port, String mountpoint, String display_name)
	{
		this.host = host;
		this.port = port;
		this.mountpoint = mountpoint;
		this.display_name = display_name;
	}

	/**
	 * Builds a fixed configuration whose input format is None, so NTRIPClient sends no initial
	 * GGAs and sendLocation throws IllegalStateException for it.
	 */
	public static NTRIPConfiguration createNovAtelDefault(WellknownMountPoint mountPoint)
	{
		NTRIPConfiguration ntripcfg = new NTRIPConfiguration();

		ntripcfg.host = "ntrip-caster.example";
		ntripcfg.port = 2101;
		ntripcfg.mountpoint = "SID08";
		ntripcfg.username = "NTRIP_USERNAME";
		ntripcfg.password = "NTRIP_PASSWORD";
		ntripcfg.inputFormat = RTKInputFormat.None;

		// No NMEA sending support
		ntripcfg.nmeaSendIntervalMillis = -1;

		return ntripcfg;
	}

	private String host;

	/**
	 * Get the address of the ntrip server used
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Set the address of the ntrip server used
	 *
	 * @param value
	 */
	public void setHost(String value)
	{
		host = value;
	}

	private String mountpoint;

	/**
	 * Get the mountpoint string of the ntrip server used
	 */
	public String getMountpoint()
	{
		return mountpoint;
	}

	/**
	 * Set the mountpoint string of the ntrip server used
	 *
	 * @param value
	 */
	public void setMountpoint(String value)
	{
		mountpoint = value;
	}

	private String username;

	/**
	 * Get the username for the authorization of the NTRIP session
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Set the username for the authorization of the NTRIP session.
	 *
	 * @param value
	 */
	public void setUsername(String value)
	{
		username = value;
	}

	private String password;

	/**
	 * Get the password for the authorization of the NTRIP session
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Set the password for the authorization of the NTRIP session.
	 *
	 * @param value
	 */
	public void setPassword(String value)
	{

		password = value;
	}

	private NTRIPProtocol protocol = NTRIPProtocol.V1;

	public NTRIPProtocol getProtocol()
	{

		return protocol;
	}
	public void setProtocol(NTRIPProtocol value) { protocol = value; }

	/**
	 * Zero or less turns off both the throttle in sendLocation and the wait before initial GGAs in
	 * connect.
	 */
	private Integer nmeaSendIntervalMillis = 5000;
	/**
	 * Get the number of milliseconds between GGA messages sent to the NTRIP server
	 */
	public int getNMEASendIntervalMillis()
	{
		return nmeaSendIntervalMillis;
	}

	/**
	 * Set the number of milliseconds between GGA messages sent to the NTRIP server
	 */
	public void setNmeaSendIntervalMillis(int ms) { nmeaSendIntervalMillis = ms; }



	private String display_name;

	public String getDisplayName()
	{
		return display_name;
	}

	public void setDisplayName(String value)
	{
		display_name = value;
	}

	private Integer port = 2101;
	/**
	 * Get destination NTRIP server port number
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Set port number of destination NTRIP server
	 * @param port
	 */
	public void setPort(int port)
	{
		this.port = port;
	}



	/**
	 * Credentials and input format are not checked; for example port 65536 or 0 fails, while 2101
	 * with a non-empty host and mountpoint passes.
	 */
	public boolean getIsValid()
	{
		if(host == null || host.isEmpty()) return false;
		if(port == null || port <= 0 || port >= 65536) return false;
		if(mountpoint == null || mountpoint.isEmpty()) return false;

		return true;
	}

	/**
	 * Defaults to GGA input here, whereas createNovAtelDefault sets None.
	 */
	private RTKInputFormat inputFormat = RTKInputFormat.NMEA_GPGGA;

	public RTKInputFormat getRTKInputFormat()
	{
		// Null maps to None so callers comparing against NMEA_GPGGA never see null.
		if(inputFormat == null) return RTKInputFormat.None;
		return inputFormat;
	}

	public void setRTKInputFormat(RTKInputFormat format)
	{
		inputFormat = (format != null) ? format : RTKInputFormat.None;
	}

	@Override
	public String toString()
	{
		// The password is never printed; a fixed marker replaces it so the debug log in
		// NTRIPClient does not reveal credentials.
		return String.format(Locale.ENGLISH, "NTRIP connection info:\nHost: %s, Port: %d\nMountpoint: %s\nUsername: %s\nPassword: %s\nInput type: %s\nInput interval: %d",
			host, port, mountpoint, username, "---ommitted---", getRTKInputFormat().value, nmeaSendIntervalMillis);
	}
}
