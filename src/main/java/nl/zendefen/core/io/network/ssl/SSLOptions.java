/*
 * Holds SSL settings as public fields: host-error handling, certificate pinning, which certificate
 * authorities to trust, an optional base64 self-signed certificate and accepted domains. The list
 * fields are final, but their contents can still be changed.
 */
package nl.zendefen.core.io.network.ssl;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.utils.json.SerializableBase;

public class SSLOptions extends SerializableBase
{
    public boolean ignore_ssl_host_errors;                      // <-- Allow if True, reject if False (default = False)
    public boolean enable_pinned_certificates;
    public final List<PinnedCertificates> pinned_certificates;  

    public boolean ssl_include_system_cas;                      // <-- use system CA's.
    public boolean ssl_include_embedded_cas;                    // <-- use CA's that were embedded in this app.
    public boolean enable_selfsigned_cert;                      // <-- use selfsigned_cert property.
    public String trusted_selfsigned_cert_base64;               // <-- base64 string that decodes to the single selfsigned certificate that must be trusted, if this option is enabled.
    public final List<String> accepted_domains;


    /**
     * With the constructor defaults this returns true, because system and embedded CAs both start
     * enabled; it is false only when both are off and no enabled, non-empty self-signed
     * certificate is given.
     */
    public boolean getRequiresCustomKeyStore()
    {
        // True if system or embedded CAs are included, or if an enabled, non-empty self-signed certificate is given.
        return ssl_include_system_cas || ssl_include_embedded_cas || (enable_selfsigned_cert && trusted_selfsigned_cert_base64 != null && !trusted_selfsigned_cert_base64.isEmpty());
    }


    public SSLOptions()
    {
        ignore_ssl_host_errors = false;

        enable_pinned_certificates = false;
        pinned_certificates = new ArrayList<>();

        ssl_include_system_cas = true;
        ssl_include_embedded_cas = true;

        // trusted_selfsigned_cert_base64 is not set here and stays null until assigned.
        enable_selfsigned_cert = false;

        accepted_domains = new ArrayList<>();
    }
}
