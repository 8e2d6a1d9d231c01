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
