package nl.zendefen.core.platform;

import java.util.Collection;

/**
 * Application API to interact by the application layer.
 */
public interface IAppApi {
    /**
     * WARNING: Probably not supported by your system/platform!
     */
    String getCurrentAppName();

    /**
     * WARNING: Probably not supported by your system/platform!
     */
    String[] getInstalledAppNames();

    /**
     * WARNING: Probably not supported by your system/platform!
     */
    String getAppVersionName(String appName);

    /**
     * WARNING: Probably not supported by your system/platform!
     */
    Integer getAppVersionCode(String appName);

    /**
     * WARNING: Probably not supported by your system/platform!
     */
    Collection<String> getInstalledZendeFenAppNames();

    /**
     * WARNING: Probably not supported by your system/platform!
     */
    void killApp(String appName) throws Exception;

    /**
     * WARNING: Probably not supported by your system/platform!
     */
    void startApp(String appName);
}
