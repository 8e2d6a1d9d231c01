/*
 * Builds KeyStore objects holding CA certificates from the JVM's default store type and from
 * certificates embedded through ICryptoAPI. getTrustedCACertificates creates an empty store of the
 * requested type. It then merges into it the system store, the embedded set, or both, through
 * ICryptoAPI.copyKeyStoreEntries.
 */
package nl.zendefen.core.platform.base;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nl.zendefen.core.platform.ICryptoAPI;

public class CryptoApiBase implements ICryptoAPI {
	
	private static final String logtag = "CryptoApiBase";
	
	
	public CryptoApiBase() {
	}
	
	
	@Override
	public String getSystemCAKeyStoreType() {
		return KeyStore.getDefaultType();
	}
	
	@Override
	public KeyStore getSystemCACertificates(String type, boolean depopulate) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
		// The system store always uses the default type. The type argument only matters when
		// depopulate asks for a copy, and a null or empty type then falls back to the default
		// type.
		KeyStore ks = KeyStore.getInstance(getSystemCAKeyStoreType());
		ks.load(null, null);
		// A store that fills itself on load (Android's read-only AndroidCAStore) is kept as it is;
		// an empty one gets the CA certificates that the platform's default trust managers accept.
		if (ks.size() == 0) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
						ks.setCertificateEntry("system-ca-" + ks.size(), cert);
					}
				}
			}
		}
		if (depopulate) {
			return ICryptoAPI.duplicateKeyStore(ks, (type == null || type.isEmpty() ? KeyStore.getDefaultType() : type));
		} else {
			return ks;
		}
	}
	
	@Override
	public KeyStore getTrustedCACertificates(String type, boolean include_system, boolean include_embedded) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
		KeyStore ks = KeyStore.getInstance( (type == null || type.isEmpty() ? KeyStore.getDefaultType() : type) );
		ks.load(null, null);
		
		if (include_system) ICryptoAPI.copyKeyStoreEntries(getSystemCACertificates(null, false), ks);
		if (include_embedded) ICryptoAPI.copyKeyStoreEntries(ICryptoAPI.getEmbeddedCACertificates(), ks);
		
		return ks;
	}
	
	
}
