/*
 * Groups the per-platform API objects behind one interface, with one getter for each area, so
 * callers obtain every platform service from a single IPlatform instance.
 */
package nl.zendefen.core.platform;

/**
 * Platform instances
 */
public interface IPlatform {

    /**
     * Returns the name of the implementation.
     */
    String getPlatformName();

    IAppApi getAppApi();
    IFileSystemApi getFileSystemApi();
    ICryptoAPI getCryptoApi();
    IPlatformApi getPlatformApi();
    INetworkApi getNetworkApi();
    IShellApi getShellApi();
    ISystemTimeApi getSystemTimeApi();
    IPosixApi getPosixApi();
}
