/*
 * Supplies the Android platform object to core code by delegating every call to
 * AndroidPlatform.getInstance(), so the provider itself holds no state and adds no caching.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformProvider;

public class AndroidPlatformProvider implements IPlatformProvider {

    // --------------------------- Ctor ------------------------------------

    public AndroidPlatformProvider() {

    }

    // --------------------------- IPlatformProvider ------------------------------------

    @Override
    public IPlatform getPlatform() {
        return AndroidPlatform.getInstance();
    }

}
