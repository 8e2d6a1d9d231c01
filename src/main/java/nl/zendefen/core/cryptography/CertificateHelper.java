/*
 * Builds the TLS socket factory for the u-blox MQTT connection from the PEM credentials of its JSON
 * configuration: the client key and certificate identify this client, the root CA is the only
 * authority trusted. The key may be PKCS#1 ("RSA PRIVATE KEY") or PKCS#8 ("PRIVATE KEY").
 */
package nl.zendefen.core.cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nl.zendefen.core.gps.ubx.mqtt.UbloxMQTTConfig;

/**
 * Turns the configuration's PEM strings into an SSL socket factory: a trust store holding only the
 * root CA, a key store holding the client key and certificate, and an SSLContext built from both.
 */
public class CertificateHelper {
    /** DER prefix of a PKCS#8 PrivateKeyInfo holding an rsaEncryption key, up to the key's OCTET STRING. */
    private static final byte[] PKCS8_RSA_PREFIX = {
            0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00 };

    public static SocketFactory getSocketFactory(UbloxMQTTConfig config) throws Exception {
        // Nothing here checks for null, so the mqtt, connectivity and clientCredentials sections
        // must all be present or a NullPointerException follows.
        UbloxMQTTConfig.MQTTSection.Connectivity connectivity = config.mqtt.connectivity;
        UbloxMQTTConfig.MQTTSection.Connectivity.ClientCredentials credentials = connectivity.clientCredentials;
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");

        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store; setCertificateEntry throws on a key
        // store that was never loaded.
        trust.load(null, null);
        // The alias "ca" is the store's only entry, so this certificate is the only authority the
        // trust managers accept.
        trust.setCertificateEntry("ca", certificates.generateCertificate(pemStream(credentials.rootCA)));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);

        // The same empty password protects the key entry and unlocks it in kmf.init; the two must
        // match or init fails to recover the key.
        char[] password = new char[0];
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        keys.load(null, null);
        Certificate cert = certificates.generateCertificate(pemStream(credentials.cert));
        // The chain given for the key holds only the client certificate.
        keys.setKeyEntry("client", readPrivateKey(credentials.key), password, new Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);

        // Falls back to "TLSv1.2" when the ssl section is missing or has no protocol.
        String protocol = connectivity.ssl != null && connectivity.ssl.protocol != null ? connectivity.ssl.protocol : "TLSv1.2";
        SSLContext context = SSLContext.getInstance(protocol);
        // A null SecureRandom makes the context use the platform default.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static ByteArrayInputStream pemStream(String pem) {
        // The X.509 CertificateFactory reads Base64 PEM text with its BEGIN and END lines as well
        // as DER, so the string can be passed on unchanged.
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }

    private static PrivateKey readPrivateKey(String pem) throws Exception {
        // The regex removes the BEGIN and END armour lines, and the MIME decoder skips the line
        // breaks left in the Base64 body.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        // The test uses the original text, because the armour has already been stripped from the
        // decoded bytes.
        if (pem.contains("BEGIN RSA PRIVATE KEY")) {
            // Wrap the PKCS#1 RSAPrivateKey in a PKCS#8 PrivateKeyInfo, which KeyFactory reads.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(PKCS8_RSA_PREFIX);
            // 0x04 is the OCTET STRING tag that holds the PKCS#1 bytes; for a 1190-byte key the
            // header becomes 0x04 0x82 0x04 0xA6.
            body.write(0x04);
            writeLength(body, der.length);
            body.write(der);
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            // The outer SEQUENCE (0x30) is written last because its length is only known once the
            // body is complete.
            info.write(0x30);
            writeLength(info, body.size());
            body.writeTo(info);
            der = info.toByteArray();
        }
        // Only RSA keys are read; generatePrivate throws when the bytes are not a valid RSA PKCS#8
        // structure.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Writes a DER length in its short form below 128 and in the long form otherwise: 100 becomes
     * 0x64, 200 becomes 0x81 0xC8, and 1190 becomes 0x82 0x04 0xA6.
     */
    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            // ByteArrayOutputStream.write keeps only the low eight bits, so this writes the high
            // byte and the next line writes the low byte.
            out.write(length >> 8);
            out.write(length);
        }
    }
}
