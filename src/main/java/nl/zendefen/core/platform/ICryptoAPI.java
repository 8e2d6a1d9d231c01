/*
 * Combines static KeyStore helpers with abstract methods that each platform implements to supply
 * system and trusted CA stores. getEmbeddedCACertificates reads a PEM bundle from the classpath
 * into a new in-memory store. duplicateKeyStore creates an empty store of the requested type and
 * fills it through copyKeyStoreEntries. The static helpers log through Logger under the shared
 * logtag. Load failures are rethrown, while entries that cannot be recovered during a copy are
 * skipped.
 */
package nl.zendefen.core.platform;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.Hex;

/**
 * Platform-specific crypto operations API.
 */
public interface ICryptoAPI {

    /**
     * The tag that every static helper in this interface passes to Logger.
     */
    static final String logtag = "ICryptoAPI";

    /**
     * Retrieves the CA certificates embedded as resource /certificates/ca-certificates.pem.
     * @param keyStoreType The type of key store to return; the default type is used when null or empty.
     * @return The embedded CA certificates, or null when the embedded resource could not be located.
     */
    static KeyStore getEmbeddedCACertificates(String keyStoreType) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Must have a valid keystore type
        if (keyStoreType == null || keyStoreType.isEmpty())
            keyStoreType = KeyStore.getDefaultType();

        // try-with-resources closes the resource stream on every path, including the early null
        // return and the rethrow. The leading "/" makes the lookup start at the classpath root
        // instead of the ICryptoAPI package.
        try (InputStream in = ICryptoAPI.class.getResourceAsStream("/certificates/ca-certificates.pem")) {
            // Locate the embedded certificates
            if (in == null) {
                Logger.error(logtag, "Failed to load embedded CA certificates from /certificates/ca-certificates.pem because we could not locate the embedded resource!");
                // A missing resource gives null rather than an exception, so callers must check
                // for null before using the result.
                return null;
            }

            // Parse the certificates and add them to the key store
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            // generateCertificates reads every certificate in the stream, so a PEM bundle holding
            // several certificates yields one collection entry for each.
            Collection<? extends Certificate> certs = fact.generateCertificates(in);
            KeyStore keystore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream initializes an empty store. KeyStore refuses
            // setCertificateEntry on a store that was never loaded.
            keystore.load(null, null);
            // X.509 certificates are stored under their subject DN, and any other kind under the
            // hex of its encoded public key. If two certificates share a subject DN, the later one
            // replaces the earlier under that alias.
            for (Certificate cert : certs)
                keystore.setCertificateEntry(cert instanceof X509Certificate ? ((X509Certificate)cert).getSubjectDN().toString() : Hex.encodeHexString(cert.getPublicKey().getEncoded()), cert);
            return keystore;
        }
        catch (Exception ex) {
            Logger.error(logtag, "Got exception while trying to load embedded CA certificates! " + ex);
            // The exception is logged and then rethrown unchanged. Because of Java's precise
            // rethrow, the method still declares only its four checked exception types.
            throw ex;
        }
    }
    static KeyStore getEmbeddedCACertificates() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Passing the default type explicitly gives the same store as calling with null or an
        // empty type.
        return getEmbeddedCACertificates(KeyStore.getDefaultType());
    }

    /**
     * Attempts to copy all entries from one key store into another.
     * WARNING: Entries that cannot be recovered are logged and skipped!
     * @param keyStoreSource Public and private keys will be copied from this key store.
     * @param keyStoreDestination Public and private keys will be put into this key store destination.
     */
    static void copyKeyStoreEntries(KeyStore keyStoreSource, KeyStore keyStoreDestination) throws KeyStoreException, NoSuchAlgorithmException {
        Objects.requireNonNull(keyStoreSource);
        Objects.requireNonNull(keyStoreDestination);

        // The source store must already be loaded; otherwise aliases throws KeyStoreException.
        Enumeration<String> aliases = keyStoreSource.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {
                // Null protection parameters are used for both reading and writing, so entries are
                // copied without any password. Only UnrecoverableEntryException is caught. A
                // KeyStoreException from setEntry leaves the loop, and the destination keeps
                // whatever was copied before it.
                keyStoreDestination.setEntry(alias, keyStoreSource.getEntry(alias, null), null);
            } catch (UnrecoverableEntryException ex) {
                Logger.error(logtag, "Failed to duplicate key store entry " + alias + "! " + ex);
            }
        }
    }

    /**
     * Returns a writeable "duplicate" of the specified key store.
     * The underlying {@link KeyStore#load(InputStream, char[])} is always called with a null stream.
     * WARNING: Entries that cannot be recovered are logged and skipped!
     */
    static KeyStore duplicateKeyStore(KeyStore keyStore, String newKeyStoreType) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        Objects.requireNonNull(keyStore);
        // Unlike getEmbeddedCACertificates, a null type is not replaced by the default here; it is
        // rejected with NullPointerException.
        KeyStore newKeyStore = KeyStore.getInstance(Objects.requireNonNull(newKeyStoreType));
        // The new store has to be initialized empty before copyKeyStoreEntries can call setEntry
        // on it.
        newKeyStore.load(null, null);
        copyKeyStoreEntries(keyStore, newKeyStore);
        return newKeyStore;
    }
    static KeyStore duplicateKeyStore(KeyStore keyStore) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        // This overload always produces a store of the JVM default type, whatever the source
        // store's type is.
        return duplicateKeyStore(keyStore, KeyStore.getDefaultType());
    }

    /**
     * Returns the system CA certificates.
     * @param keyStoreType The type of key store to return.
     * You can perform a query at run time by invoking {@link ICryptoAPI#getSystemCAKeyStoreType()}.
     * @return The system CA certificates.
     */
    KeyStore getSystemCACertificates(String keyStoreType, boolean addToTrustedCACertificates) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException;

    /**
     * Returns the native type of the system CA key store.
     * You can use this with {@link ICryptoAPI#getSystemCACertificates(String, boolean)} to get the system CA certificates in their native key store format.
     * @return The native type of the system CA key store.
     */
    String getSystemCAKeyStoreType();

    /**
     * Returns the key stores with certificates to trust.
     * Typically this includes system CA certificates and the embedded CA certificates.
     * @param keyStoreType The type of key store to return.
     * You can perform a query at run time by invoking {@link ICryptoAPI#getSystemCAKeyStoreType()}.
     * @param includeSystemCertificates Whether to include the system certificates.
     * @param includeEmbeddedCertificates Whether to include the embedded certificates.
     * @return The trusted CA certificates.
     * @see ICryptoAPI#getSystemCACertificates(String, boolean)
     * @see ICryptoAPI#getEmbeddedCACertificates(String)
     */
    KeyStore getTrustedCACertificates(String keyStoreType, boolean includeSystemCertificates, boolean includeEmbeddedCertificates) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException;
}
