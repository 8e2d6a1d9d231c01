/*
 * Finds the local host name, local addresses and interfaces, and checks whether remote hosts can
 * be reached, using java.net. getLocalHostname tries a chain of sources in order, and each later
 * source is used only when the earlier ones fail. The chain is the native getHostNameNative, then
 * the local address the OS picks for a UDP route to a fixed remote address, then the COMPUTERNAME
 * or HOSTNAME environment variable, and finally the JVM local host. Both pingAddress overloads
 * reject null and end in pingByAddress, which repeats InetAddress.isReachable.
 */
package nl.zendefen.core.platform.base;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.INetworkApi;

public abstract class NetworkApiBase implements INetworkApi {
	
	private static final String logtag = "NetworkApiBase";
	
	
	
	public NetworkApiBase() {
	}
	
	
	private static final String ip_google = "8.8.8.8";
	private static final int port_google = 10002;
	/**
	 * Filled on first use by getGoogleAddress and reused afterwards. A literal IP string resolves
	 * without a DNS query.
	 */
	private static InetAddress addr_google = null;
	
	private static InetAddress getGoogleAddress() throws UnknownHostException {
		if (addr_google == null) {
			addr_google = InetAddress.getByName(ip_google);
		}
		return addr_google;
	}
	
	@Override
	public String getLocalHostname() throws UnknownHostException {
		// First expect native land to be able to provide us the hostname
		try {
			return getHostNameNative();
		} catch (Exception | UnsatisfiedLinkError ex) {
			Logger.error(logtag, "Failed to get host name from native land! "+ex);
		}
		
		// Then just try binding any old socket, resulting in the
		// underlying OS to auto-assign a network interface / address to bind to.
		// When using a UDP socket rather than TCP, we do not actually
		// have the potential need to connect to Google, since a UDP "socket"
		// does not have a connected address...
		try ( DatagramSocket dg = new DatagramSocket() ) {
			dg.connect(getGoogleAddress(), port_google);
			// getLocalAddress reports the interface address chosen for that route. getHostName
			// then does a reverse lookup on it, which may give back the address text if no name is
			// found.
			return dg.getLocalAddress().getHostName();
		} catch (Exception ex) {
			Logger.error(logtag, "Failed to determine hostname by binding local socket! "+ex);
		}
		
		Logger.warning(logtag, "Falling back to less reliable ways of determining hostname");
		
		// If both of the above fail, try some other ways.
		Map<String,String> env = System.getenv();
		// Windows and other systems publish the name under different variables. A missing variable
		// falls through to the JVM lookup below.
		if (API.runningOnWindows()) {
			if (env.containsKey("COMPUTERNAME")) {
				return env.get("COMPUTERNAME");
			}
		} else {
			if (env.containsKey("HOSTNAME")) {
				return env.get("HOSTNAME");
			}
		}
		
		// If even that fails, take the JVM local host and return that hostname
		// (as long as it's some loopback address...).
		InetAddress addr_local = InetAddress.getLocalHost();
		if (addr_local != null) {
			// Only a loopback local host is accepted here. Any other address skips to the
			// exception below.
			if (addr_local.isLoopbackAddress()) {
				return addr_local.getHostName();
			}
		}
		
		// If all else fails and we finally couldn't determine our local hostname...
		throw new UnknownHostException("Failed to determine local hostname either by socket or by environment variables");
	}
	
	/**
	 * Resolves the local host name to all its addresses. It then adds the JVM local host and the
	 * loopback address, each only when it is a loopback address not already listed. A failing
	 * query in that loop is skipped, but a failure in getLocalHostname or getAllByName propagates
	 * to the caller.
	 */
	private InetAddress[] getLocalAddressesByName() throws UnknownHostException {
		String hostname = getLocalHostname();
		
		if (hostname == null || hostname.isEmpty()) throw new UnknownHostException("Could not determine hostname of local machine!");
		
		ArrayList<InetAddress> addresses = new ArrayList<>();
		addresses.addAll( Arrays.asList(InetAddress.getAllByName(hostname)) );
		
		IGetInetAddress[] queries = {
			() -> InetAddress.getLocalHost(),
			() -> InetAddress.getLoopbackAddress()
		};
		for (int i=0; i < queries.length; i++) {
			IGetInetAddress q = queries[i];
			try {
				InetAddress ad = q.get();
				if (ad != null) {
					if (!addresses.contains(ad)) {
						if (ad.isLoopbackAddress()) {
							addresses.add(ad);
						}
					}
				}
			} catch (UnknownHostException ex) {}
		}
		
		return addresses.toArray(new InetAddress[0]);
	}
	
	@Override
	public NetworkInterface[] getLocalInterfaces() throws SocketException {
		ArrayList<NetworkInterface> ifaces = new ArrayList<>();
		Enumeration<NetworkInterface> it = NetworkInterface.getNetworkInterfaces();
		while (it.hasMoreElements()) ifaces.add(it.nextElement());
		return ifaces.toArray(new NetworkInterface[0]);
	}
	
	@Override
	public InetAddress[] getAllLocalAddresses() throws UnknownHostException, SocketException {
		// A set drops addresses repeated across interfaces, and the returned array has no defined
		// order.
		HashSet<InetAddress> addrs = new HashSet<>();
		
		// Acquire all addresses from all interfaces our machine has
		{
			InetAddress address;
			NetworkInterface networkInterface;
			Enumeration<InetAddress> networkInterfaceAddrEnum;
			Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
			while(networkInterfaceEnum.hasMoreElements()) {
				networkInterface = networkInterfaceEnum.nextElement();
				networkInterfaceAddrEnum = networkInterface.getInetAddresses();
				while(networkInterfaceAddrEnum.hasMoreElements()) {
					address = networkInterfaceAddrEnum.nextElement();
					addrs.add(address);
				}
			}
		}
		
		// Put all of those addresses in an array for later consumption
		return addrs.toArray(new InetAddress[0]);
	}
	
	private boolean pingByAddress(InetAddress target, int timeout_ms, int count) throws Exception {
		// Now, this sucks, but since java does not provide us a ping-method, just do this horse-shite...
		Logger.warning(logtag, "Using default java-ping which is unreliable");
		
		boolean were_any_successful = false;
		// A count of 0 makes no attempt and returns false, while a negative count keeps pinging
		// without limit. With count 3 and only the second attempt succeeding, the result is true.
		for (int i=0; count < 0 || i < count; i+=1) {
			Logger.debug(logtag, "Performing default java-ping to "+target);
			boolean result_ok = target.isReachable(timeout_ms);
			Logger.info(logtag, "Ping to "+target+" was "+(result_ok ? "SUCCESSFUL" : "FAILED"));
			if (result_ok) were_any_successful = true;
		}
		return were_any_successful;
	}
	
	@Override
	public boolean pingAddress(InetAddress target, int timeout_ms, int count) throws Exception {
		if (target == null) throw new NullPointerException();
		return pingByAddress(target, timeout_ms, count);
	}
	
	@Override
	public boolean pingAddress(String target, int timeout_ms, int count) throws Exception {
		if (target == null) throw new NullPointerException();
		// The name is resolved before any ping, so an unknown name throws UnknownHostException
		// rather than returning false.
		InetAddress resolved = InetAddress.getByName(target);
		
		return pingByAddress(resolved, timeout_ms, count);
	}
	
	
	/**
	 * Needs a loaded native library behind it. getLocalHostname treats any exception from it as a
	 * reason to fall back to the next source.
	 */
	public static native String getHostNameNative();
	
	
	
	/**
	 * Lets getLocalAddressesByName loop over lookups that may throw UnknownHostException.
	 */
	private interface IGetInetAddress {
		InetAddress get() throws UnknownHostException;
	}
	
}
