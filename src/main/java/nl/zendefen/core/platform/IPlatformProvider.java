/*
 * Finds IPlatform implementations through ServiceLoader. getAll instantiates every registered
 * provider, and getByPath returns the one whose implementation class name matches exactly. Each
 * call starts a new ServiceLoader, so providers are instantiated again on every call, and
 * instances are not shared between calls.
 */
package nl.zendefen.core.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import nl.zendefen.core.Logger;

/**
 * Interface to an IPlatform provider.
 * These providers are loaded through Java's {@link ServiceLoader}.
 */
public interface IPlatformProvider {

    IPlatform getPlatform();

    static final String logtag = "IPlatformProvider";

    static List<IPlatformProvider> getAll() {
        List<IPlatformProvider> providers = new ArrayList<>();
        ServiceLoader<IPlatformProvider> serviceLoader = ServiceLoader.load(IPlatformProvider.class);
        Logger.debug(logtag, "Enumerating platform providers");
        // Iterating the loader is what instantiates each provider. A provider that cannot be
        // loaded raises ServiceConfigurationError out of getAll.
        serviceLoader.forEach((Consumer<IPlatformProvider>) p -> providers.add(p));
        Logger.debug(logtag, "Found " + providers.size() + " platform providers");
        return providers;
    }
    static IPlatformProvider getByPath(String ifaceClassPath) {
        Objects.requireNonNull(ifaceClassPath);

        Logger.debug(logtag, "Searching for platform provider by path: " + ifaceClassPath);
        for (IPlatformProvider provider: ServiceLoader.load(IPlatformProvider.class)) {
            // The match is on the provider's own fully qualified class name, compared exactly and
            // case-sensitively, and not on any interface it implements.
            if (provider.getClass().getName().equals(ifaceClassPath))
                return provider;
        }
        Logger.warning(logtag, "Could not find platform provider: " + ifaceClassPath);
        // null is returned only after every registered provider has been checked without a match.
        return null;
    }
}
