/*
 * Picks which KeyStore type to report as the system CA store. It uses the Android-specific
 * "AndroidCAStore" type when KeyStore can provide it, and otherwise the type the base class
 * reports. The choice is made once in the constructor, and getSystemCAKeyStoreType just returns
 * it.
 */
package nl.zendefen.android.platform;

import java.security.KeyStore;

import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.base.CryptoApiBase;

public class AndroidCryptoApi extends CryptoApiBase {

    private static final String logtag = "AndroidCryptoApi";
    private static final String recommendedKeyStoreType = "AndroidCAStore";

    private String defaultKeyStoreType;

    public AndroidCryptoApi() {
        // The base class value is set first so that any failure below still leaves a usable type.
        defaultKeyStoreType = super.getSystemCAKeyStoreType();
        try {
            if (KeyStore.getInstance(recommendedKeyStoreType) == null) {
                throw new Exception("Could not obtain recommended keystore " + recommendedKeyStoreType);
            } else {
                defaultKeyStoreType = recommendedKeyStoreType;
            }
        } catch (Exception ex) {
            // KeyStore.getInstance throws when the type is unavailable; on any exception the base
            // value is kept and the cause is logged as a warning.
            Logger.error(logtag, "Unable to use Android recommended keystore " + recommendedKeyStoreType + "! Falling back to whatever java decides it prefers");
            Logger.warning(logtag, ex.toString());
        }
    }

    @Override
    public String getSystemCAKeyStoreType() {
        return defaultKeyStoreType;
    }
}
