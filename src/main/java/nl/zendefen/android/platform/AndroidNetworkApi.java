/*
 * Carries out network queries and changes on Android by building ip, ndc, ping and getprop command
 * lines and running them through AndroidShellApi. Changes run as admin and queries run as the
 * current user. Each caller-supplied value is wrapped with shellQuote before it joins a command.
 * wrapSuCommand is the common path for admin commands: it waits for the exit and turns a non-zero
 * code into an exception that carries stderr. DNS changes act on the active network found through
 * the ConnectivityManager rather than on the named interface, and the gateway query parses the
 * output of ip route get.
 */
package nl.zendefen.android.platform;

import android.content.Context;
import android.net.ConnectivityManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.delegates.DelegateUtils;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.platform.base.NetworkApiBase;

public class AndroidNetworkApi extends NetworkApiBase {

    private static final String logtag = "AndroidNetworkApi";

    @NotNull
    private final AndroidShellApi api_shell;
    @NotNull
    private final Context context;

    /**
     * Null when the system service is unavailable; the DNS setters check for that and throw before
     * building a command.
     */
    @Nullable
    private final ConnectivityManager mgr_conn;

    public AndroidNetworkApi(@NotNull final Context context, @NotNull final AndroidShellApi shell) {
        this.context = Objects.requireNonNull(context);
        this.api_shell = Objects.requireNonNull(shell);
        this.mgr_conn = context.getSystemService(ConnectivityManager.class);
        if (this.mgr_conn == null) {
            Logger.error(logtag, "Failed to obtain Android ConnectivityManager! Some functionality will not be available!");
        }
    }

    // Wraps a value in single quotes so the shell passes it on as one literal argument
    private static String shellQuote(@NotNull final String value) {
        // A value containing ' has each quote replaced by '\'' so the shell still sees it as one
        // argument.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Waits with waitFor before reading stderr; the exception message includes the full command,
     * the exit code and the error text.
     */
    private void wrapSuCommand(@NotNull final String shellCommand) throws Exception {
        Logger.debug(logtag, "Running su command: " + shellCommand);
        final var process = api_shell.runAsAdmin(shellCommand, null);
        var exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("Su command " + shellCommand + " failed with exit code " + exitCode + "! " + Utils.readAllText(process.getErrorStream(), 4096, true));
        }
    }

    // Runs "ip addr del"; used by removeInterfaceAddress
    private void removeInterfaceAddressIP(@NotNull final String interfaceName, @NotNull final String ip, final short networkPrefixLength) throws Exception {
        final var command = String.format("ip addr del %s/%d dev %s", shellQuote(ip), networkPrefixLength, shellQuote(interfaceName));
        wrapSuCommand(command);
    }

    // Runs "ip addr add"; used by addInterfaceAddress
    private void addInterfaceAddressIP(@NotNull final String interfaceName, @NotNull final String ip, final short networkPrefixLength) throws Exception {
        final var command = String.format("ip addr add %s/%d dev %s", shellQuote(ip), networkPrefixLength, shellQuote(interfaceName));
        wrapSuCommand(command);
    }

    /**
     * Builds, for example, ip route add default via 'G' dev 'wlan0' metric 100. A null or empty
     * interface name drops the dev part, and a null metric drops the metric part.
     */
    private void addInterfaceGatewayIP(@Nullable final String interfaceName, @NotNull final String ip, @Nullable Integer metric) throws Exception {
        var sb = new StringBuilder();
        sb.append("ip route add default via ").append(shellQuote(ip));
        if (interfaceName != null && !interfaceName.isEmpty()) {
            sb.append(" dev ").append(shellQuote(interfaceName));
        }
        if (metric != null) {
            sb.append(" metric ").append(metric.toString());
        }
        wrapSuCommand(sb.toString());
    }

    private void removeInterfaceGatewayIP(@Nullable final String interfaceName, @NotNull final String ip, @Nullable Integer metric) throws Exception {
        var sb = new StringBuilder();
        sb.append("ip route del default via ").append(shellQuote(ip));
        if (interfaceName != null && !interfaceName.isEmpty()) {
            sb.append(" dev ").append(shellQuote(interfaceName));
        }
        if (metric != null) {
            sb.append(" metric ").append(metric.toString());
        }
        wrapSuCommand(sb.toString());
    }

    @Override
    public void removeInterfaceAddress(@NotNull String interfaceName, @NotNull String ip, short networkPrefixLength) throws Exception {
        Objects.requireNonNull(interfaceName);
        Objects.requireNonNull(ip);
        // Accepts 0 through 32 inclusive, the range of an IPv4 prefix length.
        if (networkPrefixLength < 0 || networkPrefixLength > 32) {
            throw new IllegalArgumentException("Network prefix length must be positive and may not be greater than 32!");
        }
        Logger.debug(logtag, "Attempting to remove ip " + ip + " from interface " + interfaceName );
        // getByName also accepts host names and may resolve them, but the raw ip string goes into
        // the command. Only values that parse to an IPv4 address pass the check.
        var inet = InetAddress.getByName(ip);
        if (!(inet instanceof Inet4Address)) {
            throw new IllegalArgumentException("Only IPv4 addresses can be removed from interfaces through the AndroidNetworkApi");
        }
        removeInterfaceAddressIP(interfaceName, ip, networkPrefixLength);
    }

    @Override
    public void addInterfaceAddress(@NotNull String interfaceName, @NotNull String ip, short networkPrefixLength) throws Exception {
        Objects.requireNonNull(interfaceName);
        Objects.requireNonNull(ip);
        if (networkPrefixLength < 0 || networkPrefixLength > 32) {
            throw new IllegalArgumentException("Prefix length must be greater than zero and may not be greater than 32!");
        }
        var inet = InetAddress.getByName(ip);
        if (!(inet instanceof Inet4Address)) {
            throw new IllegalArgumentException("Only IPv4 addresses can be removed from interfaces through the AndroidNetworkApi");
        }
        addInterfaceAddressIP(interfaceName, ip, networkPrefixLength);
    }

    @Override
    public void addInterfaceGateway(@Nullable String interfaceName, @NotNull String ip, @Nullable Integer metric) throws Exception {
        Objects.requireNonNull(ip);
        addInterfaceGatewayIP(interfaceName, ip, metric);
    }

    @Override
    public void removeInterfaceGateway(@Nullable String interfaceName, @NotNull String ip, @Nullable Integer metric) throws Exception {
        Objects.requireNonNull(ip);
        removeInterfaceGatewayIP(interfaceName, ip, metric);
    }

    @Override
    public boolean pingAddress(@NotNull String address, int timeoutMs, int amount) throws Exception {
        Objects.requireNonNull(address);
        var cmd = new StringBuilder();
        cmd.append("ping");
        // With amount 0 or less, -c is not passed, so ping's own default decides the count.
        if (amount >= 1) {
            cmd.append(" -c ").append(amount);
        }
        cmd.append(' ').append(shellQuote(address));
        final var process = api_shell.runAsCurrentUser(cmd.toString(), null);
        int exitCode;
        // A positive timeout hands process::waitFor to DelegateUtils.getWithin together with
        // timeoutMs; zero or a negative value waits with no limit.
        if (timeoutMs > 0) {
            Objects.requireNonNull(process);
            try {
                exitCode = DelegateUtils.getWithin(process::waitFor, timeoutMs);
            } catch (Exception e) {
                process.destroy();
                throw e;
            }
        } else {
            exitCode = process.waitFor();
        }
        // A non-zero exit logs stderr and reports false; exceptions from starting or waiting on
        // the process still propagate.
        if (exitCode != 0) {
            Utils.logAllText(process.getErrorStream(), "ping", Logger.LogLevel.Error, true);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean pingAddress(@NotNull InetAddress address, int timeoutMs, int amount) throws Exception {
        // getHostName may perform a reverse lookup when the address was built from a literal IP.
        return this.pingAddress(address.getHostName(), timeoutMs, amount);
    }

    @Override
    public void clearInterfaceDNSSettings(@Nullable String nullableInterfaceName) throws Exception {
        if (nullableInterfaceName != null && !nullableInterfaceName.isEmpty()) {
            Logger.warning(logtag, "Interface is ignored while removing DNS settings on Android! Clearing global DNS settings");
        }
        if (mgr_conn == null) {
            throw new Exception("Adjusting Android DNS settings requires an instance of the ConnectivityManager!");
        }
        // The string form of the active Network identifies the network for ndc; the interface
        // argument plays no part.
        final var network = mgr_conn.getActiveNetwork();
        if (network == null) {
            throw new Exception("Adjusting Android DNS settings requires an active network!");
        }
        final var command = String.format("ndc resolver clearnetdns %s", network.toString());
        wrapSuCommand(command);
    }

    @Override
    public void setInterfaceDNSSettings(@Nullable String nullableInterfaceName, @Nullable String nullableDNSDomain, @NotNull String... dnsServers) throws Exception {
        if (nullableInterfaceName != null && !nullableInterfaceName.isEmpty()) {
            Logger.warning(logtag, "Interface is ignored while setting DNS settings on Android! Setting global DNS settings!");
        }

        if (mgr_conn == null) {
            throw new Exception("Adjusting Android DNS settings requires an instance of the ConnectivityManager!");
        }

        // A null domain becomes the empty quoted argument '', so the servers keep their position
        // after it.
        final var domain = nullableDNSDomain == null ? "" : nullableDNSDomain;

        var sb = new StringBuilder();
        // With domain d and servers s1 and s2, this builds ndc resolver setnetdns <network> 'd'
        // 's1' 's2'.
        final var network = mgr_conn.getActiveNetwork();
        if (network == null) {
            throw new Exception("Adjusting Android DNS settings requires an active network!");
        }
        sb.append("ndc resolver setnetdns").append(' ').append(network.toString());
        sb.append(' ').append(shellQuote(domain));
        for (var server : dnsServers) {
            sb.append(' ').append(shellQuote(server));
        }
        wrapSuCommand(sb.toString());
    }

    @Override
    @NotNull
    public String[] getInterfaceGateways(@Nullable String nullableInterfaceName) throws Exception {

        // The route to a fixed external address shows the default gateway; stdout is read in full
        // before waitFor.
        var process = api_shell.runAsCurrentUser("ip route get 1.1.1.1", null);
        final var output = Utils.readAllText(process.getInputStream(), 4096, true);

        var exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("Failed to find default gateway! Result: " + exitCode + "! " + Utils.readAllText(process.getErrorStream(), 4096, true));
        }

        // The output is split on single spaces and read as key/value pairs after the first token,
        // which is the destination. For example, "D via G dev wlan0 src S" gives via=G, dev=wlan0
        // and src=S.
        final var split = output.split(" ");
        int count = split.length;

        var map = new HashMap<String, String>();

        // Start looking at index 1 as we should always have a starting line item
        int i = 1;
        String pending = null;
        for (; i < count; i++) {
            final var value = split[i].trim();
            // A run of spaces yields empty tokens; skipping them keeps keys and values paired
            // correctly.
            if (value.isEmpty()) continue;
            if (pending == null) {
                pending = value;
            } else {
                map.put(pending, value);
                pending = null;
            }
        }

        // A key left without a value, such as a trailing flag word, is stored with the value "1".
        if (pending != null) {
            map.put(pending, "1");
        }

        // When an interface name is given, the result is empty unless the route's dev value equals
        // that name exactly.
        if (nullableInterfaceName != null && !nullableInterfaceName.isEmpty()) {
            // Expect to find a device attribute to match our interface name, otherwise we continue
            var idev = map.get("dev");
            if (idev == null || !idev.equals(nullableInterfaceName)) {
                // Return empty result, since nothing matched our interface name
                return new String[]{};
            }
        }
        // Try to relay any gateway IP address we can find
        final var via = map.get("via");
        return via == null ? new String[]{} : new String[]{via};
    }

    @Override
    public String getInterfaceDNSDomain(@Nullable String nullableInterfaceName) throws Exception {
        if (nullableInterfaceName != null && !nullableInterfaceName.isEmpty()) {
            Logger.warning(logtag, "Ignoring device name in AndroidNetworkApi.getInterfaceDNSDomains as we can't query that per interface");
        }
        Logger.error(logtag, "TODO: Implement getInterfaceDNSDomain");
        return null;
    }

    @Override
    @NotNull
    public String[] getInterfaceDNSServers(@Nullable String nullableInterfaceName) throws Exception {
        if (nullableInterfaceName != null && !nullableInterfaceName.isEmpty()) {
            Logger.warning(logtag, "Ignoring device name in AndroidNetworkApi.getInterfaceDNSServers as we can't query that per interface");
        }

        List<String> servers = new ArrayList<>();

        // Reads net.dns1, net.dns2 and so on, and stops at the first property whose output is
        // empty, so the servers come back in index order.
        int i = 1;
        while (true) {
            // We start at index == 1
            final var command = String.format("getprop net.dns%d", i);
            final var process = api_shell.runAsCurrentUser(command, null);
            final var ip = Utils.readAllText(process.getInputStream(), 4096, true).trim();

            // Stop looking for DNS servers if we get an empty response
            if (ip.isEmpty()) break;

            servers.add(ip);
            i++;
        }
        return servers.toArray(new String[0]);
    }
}
