/*
 * Holds one lazily built instance that creates and owns every Android platform API object and
 * hands them out through the IPlatform getters. setContext must be called before the first
 * getInstance: the constructor refuses to run without a Context, and the app and network APIs need
 * one. Construction order matters, because the shell API must exist before the app and network
 * APIs that take it are built.
 */
package nl.zendefen.android.platform;

import android.content.Context;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.ICryptoAPI;
import nl.zendefen.core.platform.IFileSystemApi;
import nl.zendefen.core.platform.INetworkApi;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformApi;
import nl.zendefen.core.platform.IPosixApi;
import nl.zendefen.core.platform.IShellApi;
import nl.zendefen.core.platform.ISystemTimeApi;

public class AndroidPlatform implements IPlatform {

    private static final String logtag = "AndroidPlatform";
    private static AndroidPlatform instance;

    /**
     * Static, so one Context is shared by all callers and used by the first successful
     * getInstance.
     */
    private static Context mainContext;

    private final AndroidSystemTime api_time;
    private final AndroidFileSystem api_filesystem;
    private final AndroidShellApi api_shell;
    private final AndroidAppApi api_app;
    private final AndroidCryptoApi api_crypto;
    private final AndroidPosixApi api_posix;
    private final AndroidNetworkApi api_net;
    private final AndroidPlatformApi api_platform;

    private AndroidPlatform() throws Exception {
        Logger.debug(logtag, "Creating AndroidPlatform instance");

        // Throwing here makes getInstance log the error and return null.
        if (mainContext == null) {
            throw new IllegalStateException("Please call AndroidPlatform.setContext before using any ZendeFen platform calls " +
                    "on Android devices!");
        }

        api_time = new AndroidSystemTime();
        api_filesystem = new AndroidFileSystem();
        api_shell = new AndroidShellApi();
        // AndroidAppApi calls getShellApi on this partly built object, which works only because
        // api_shell was assigned on the line before.
        api_app = new AndroidAppApi(this, mainContext);
        api_crypto = new AndroidCryptoApi();
        api_posix = new AndroidPosixApi();
        api_net = new AndroidNetworkApi(mainContext, api_shell);
        api_platform = new AndroidPlatformApi();
    }

    /**
     * Gets a singleton instance of the AndroidPlatform
     */
    public static AndroidPlatform getInstance() {
        // On failure instance stays null, so each later call tries construction again, for example
        // after setContext has been called.
        if (instance == null) {
            try {
                instance = new AndroidPlatform();
            } catch (Exception ex) {
                Logger.error(logtag, "Instantiation of AndroidPlatform yielded an exception! " + ex.toString());
            }
        }
        return instance;
    }

    public static Context getContext() {
        return mainContext;
    }

    /**
     * Sets the context that will be used by default for platform-specific operations that require a context
     *
     * @param context The context to use
     */
    public static void setContext(Context context) {
        // Changing the context after the instance exists does not reach the APIs that were already
        // built with the old one.
        mainContext = Objects.requireNonNull(context);
    }

    @Override
    public String getPlatformName() {
        return "Android";
    }

    @Override
    public ISystemTimeApi getSystemTimeApi() {
        return api_time;
    }

    @Override
    public IFileSystemApi getFileSystemApi() {
        return api_filesystem;
    }

    @Override
    public IAppApi getAppApi() {
        return api_app;
    }

    @Override
    public IShellApi getShellApi() {
        return api_shell;
    }

    @Override
    public ICryptoAPI getCryptoApi() {
        return api_crypto;
    }

    @Override
    public IPosixApi getPosixApi() {
        return api_posix;
    }

    @Override
    public INetworkApi getNetworkApi() {
        return api_net;
    }

    @Override
    public IPlatformApi getPlatformApi() {
        return api_platform;
    }
}
