/*
 * Declares platform network operations: host and interface queries, ping, interface addresses,
 * gateways and DNS settings. Most of these are abstract, but assumeLocallyReachable and
 * testReachable have default bodies. assumeLocallyReachable checks whether an address falls inside
 * the prefix of any local interface address of the same family, by masking and comparing raw
 * address bytes. It never throws for a non-null address; failures are logged and turned into
 * false.
 */
package nl.zendefen.core.platform;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Objects;

import nl.zendefen.core.Logger;

/**
 * Network API to perform platform-specific operations.
 */
public interface INetworkApi {

    /**
     * The tag used by the default methods when logging through Logger.
     */
    static final String logtag = "INetworkApi";

    /**
     * Returns the name of the host.
     * @return The name of the host.
     */
    String getLocalHostname() throws UnknownHostException;

    InetAddress[] getAllLocalAddresses() throws UnknownHostException, SocketException;

    /**
     * Returns the list of local network interfaces.
     */
    NetworkInterface[] getLocalInterfaces() throws SocketException;

    /**
     * Guesses whether the address lies within the network of one of the local interface addresses.
     * @return True when the address is assumed to be locally reachable.
     */
    default boolean assumeLocallyReachable(InetAddress address) {
        // The null check is outside the try block, so a null address throws NullPointerException
        // instead of being quietly reported as unreachable.
        Objects.requireNonNull(address);

        // In case an error occurs, the address is reported as non-reachable
        try {
            // Get information about the address
            Class<? extends InetAddress> addrKlass = address.getClass();
            // The raw address in network byte order: 4 bytes for IPv4 and 16 for IPv6.
            byte addrOcts[] = address.getAddress();

            // Check local interfaces to find a network containing the address
            Enumeration<NetworkInterface> ifEnum = NetworkInterface.getNetworkInterfaces();
            while (ifEnum.hasMoreElements()) {
                for (InterfaceAddress ifAddr :ifEnum.nextElement().getInterfaceAddresses()) {
                    // Filter to find a network which is of the same type
                    InetAddress networkAddr = ifAddr.getAddress();
                    // Comparing concrete classes keeps IPv4 addresses matched only against IPv4
                    // interface addresses and IPv6 against IPv6, so both byte arrays have the same
                    // length when the octets are indexed.
                    if (!networkAddr.getClass().equals(addrKlass))
                        continue;

                    // Match the addresses in the network and see if they match up until netmask length bits
                    int netmaskLen = ifAddr.getNetworkPrefixLength();  // 0..N. Number of supernet bits
                    byte netOcts[] = networkAddr.getAddress();
                    // The number of octets to compare is the prefix length rounded up to whole
                    // bytes. For example, a /20 prefix gives 20/8 = 2 with a remainder of 4, so 3
                    // octets are checked. A /0 prefix checks none, and any address of the same
                    // family matches.
                    int checkOcts = netmaskLen / 8;
                    if ((netmaskLen % 8) > 0)
                        ++checkOcts;
                    boolean matches = true;
                    // netmaskLen drops by 8 for each octet, so in the last octet it holds the
                    // remaining prefix bits, which is 4 in the /20 example.
                    for (int i = 0; i < checkOcts; ++i, netmaskLen -= 8) {
                        byte subnetmask;
                        // With 4 remaining bits, 0xFF << 4 is 0xFF0, and the byte cast keeps 0xF0,
                        // so only the top 4 bits of that octet are compared.
                        if (netmaskLen < 8)
                            subnetmask = (byte)(0xFF << (8 - netmaskLen));
                        else
                            subnetmask = (byte)0xFF;
                        // NOTE: Java bytes are SIGNED!! Both sides are cast back to byte before comparing.
                        byte addrOct = addrOcts[i];
                        byte netOct = netOcts[i];
                        if ((byte)(addrOct & subnetmask) != (byte)(netOct & subnetmask)) {
                            matches = false;
                            break;
                        }
                    }
                    // The first matching interface address ends the search with true. If no
                    // address on any interface matches, execution falls through to return false.
                    if (matches)
                        return true;
                }
            }
        }
        catch (Exception ex) {
            // Any exception, such as a SocketException while listing interfaces, is logged, and
            // the address is then treated as not locally reachable.
            Logger.error(logtag, "Failed to guess whether address " + address + " is locally reachable! " + ex);
            Logger.warning(logtag, "Assuming it non-reachable");
        }

        return false;
    }

    /**
     * Tests reachability using java's built-in {@link InetAddress#isReachable(int)}.
     * WARNING: This is known to give incorrect results!
     * @param address The address to test.
     * @param timeOutMs The time-out in milliseconds.
     * @return True when the address is reachable.
     */
    public default boolean testReachable(InetAddress address, int timeOutMs) throws IOException {
        Logger.warning(logtag, "Using java's built-in InetAddress.isReachable! This is known to give incorrect results!");
        // The address is checked for null before isReachable runs. The timeout is passed
        // unchanged, and isReachable rejects a negative value with IllegalArgumentException.
        return Objects.requireNonNull(address).isReachable(timeOutMs);
    }

    /**
     * {@see INetworkApi#pingAddress(InetAddress, int, int)}
     * @return Returns true when the address is successfully pinged.
     */
    boolean pingAddress(String address, int timeoutMs, int wait) throws Exception;

    /**
     * Pings the specified address.
     * @param address The address to ping.
     * @return Returns true when the address is successfully pinged.
     */
    boolean pingAddress(InetAddress address, int ttlMs, int waitMs) throws Exception;

    /**
     * Adds the specified IP address to the local computer.
     * @param interfaceName The name of the associated interface.
     * @param address An IPv4 or IPv6 address.
     * @param prefix The number of bits in the prefix of subnet of the specified IP address.
     */
    void addInterfaceAddress(String interfaceName, String address, short prefix) throws Exception;

    /**
     * Removes the specified IP address.
     * @param interfaceName The name of the interface.
     * @param address An IPv4 or IPv6 address.
     */
    void removeInterfaceAddress(String interfaceName, String address, short prefix) throws Exception;

    /**
     * Returns the list of currently configured gateways for this interface.
     * @return The list of currently configured gateways for this interface.
     */
    String[] getInterfaceGateways(String interfaceName) throws Exception;

    /**
     * Adds the address of a gateway for the interface.
     * @param interfaceName The name of the interface.
     * @param gateway An IPv4 or IPv6 address.
     * @param metric The metric for this route or null in case the OS's default should be used.
     */
    void addInterfaceGateway(String interfaceName, String gateway, Integer metric) throws Exception;

    /**
     * Removes a gateway of the interface.
     * @param interfaceName The name of the interface.
     * @param gateway An IPv4 or IPv6 address.
     * @param metric The metric for this route or null in case the OS's default should be used.
     */
    void removeInterfaceGateway(String interfaceName, String gateway, Integer metric) throws Exception;

    /**
     * Returns DNS domain name for the specified interface
     * @param interfaceName The name of the interface.
     * @return DNS domain string.
     */
    String getInterfaceDNSDomain(String interfaceName) throws Exception;

    /**
     * Returns a list of network addresses of the DNS servers for the specified
     * interface.
     * @param interfaceName The name of the interface.
     * @return A list of network addresses of DNS servers.
     * @see #setInterfaceDNSSettings(String, String, String...)
     * @see #clearInterfaceDNSSettings(String)
     */
    String[] getInterfaceDNSServers(String interfaceName) throws Exception;

    /**
     * Set domain and DNS-Server for the specified interface.
     * @param interfaceName The name of the interface.
     * @param domain The DNS domain string.
     * @param serverList Network addresses of DNS servers.
     * @see #clearInterfaceDNSSettings(String)
     */
    void setInterfaceDNSSettings(String interfaceName, String domain, String... serverList) throws Exception;

    /**
     * Clears domain and DNS-Servers of the interface.
     * @param interfaceName The name of the interface.
     * @see #setInterfaceDNSSettings(String, String, String...)
     */
    void clearInterfaceDNSSettings(String interfaceName) throws Exception;
}
