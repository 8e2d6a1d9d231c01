/*
 * Adapts an OkHttp client to the IHttpClient interface. The constructor turns HttpClientOptions
 * into OkHttp settings once, and performHttp converts each request's method, URI, headers and
 * content into a call on that shared client. Setup covers redirect following, a custom host-name
 * check, certificate pinning, and a trust store assembled from system, embedded and self-signed
 * certificates. It also sets up an optional proxy with basic authentication.
 */
package nl.zendefen.core.io.network.http.clients;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.security.cert.CertificateException;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxyConfigType;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxySettings;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.io.network.http.okhttp.OkHttpResponse;
import nl.zendefen.core.io.network.ssl.PinnedCertificates;
import nl.zendefen.core.io.network.ssl.SSLOptions;
import nl.zendefen.core.io.network.ssl.X500DistinguishedName;
import nl.zendefen.core.io.streams.output.okhttp.BufferedSinkStream;
import nl.zendefen.core.platform.ICryptoAPI;
import nl.zendefen.core.utils.Base64;
import nl.zendefen.core.utils.Hex;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import okio.BufferedSink;

public class OkHttpClient implements IHttpClient {

	private static final String logtag="HttpClient";

	/**
	 * Built once by the constructor and shared by every request this instance performs.
	 */
	private final okhttp3.OkHttpClient client;

	/**
	 * Settings read by the constructor. Null proxy or SSL arguments are replaced with default
	 * objects, so both final fields are never null.
	 */
	public static class HttpClientOptions {
		public final HTTPProxySettings proxy_options;
		public boolean proxy_enable = false;
		public boolean http_follow_redirects = true;
		public final SSLOptions ssl;

		public HttpClientOptions(HTTPProxySettings proxy_options, SSLOptions ssl_options){
			if(proxy_options == null)
				proxy_options = new HTTPProxySettings();
			if(ssl_options == null)
				ssl_options = new SSLOptions();
			this.proxy_options = proxy_options;
			this.ssl = ssl_options;
		}

		public HttpClientOptions(){
			this(null, null);
		}
	}

	@Override
	public IHttpResponse performHttp(String method, final URI uri, HttpHeaderCollection headers, final IRequestContent content) throws IOException {
		Objects.requireNonNull(method);
		Objects.requireNonNull(uri);

		// Copying the caller's headers lets the Content-Disposition header be added below without
		// changing the caller's collection.
		if(headers == null)
			headers = new HttpHeaderCollection();
		else
			headers = headers.copy();

		final RequestBody body;
		if(content != null){
			body = new RequestBody() {
				@Override
				public MediaType contentType() {
					return MediaType.parse(content.getContentType());
				}

				@Override
				public void writeTo(BufferedSink bufferedSink) throws IOException {
					// Copies the content stream into OkHttp's sink whenever OkHttp writes the
					// body.
					Utils.copyStream(content.getContentStream(), new BufferedSinkStream(bufferedSink, false));
				}

				@Override
				public long contentLength() {
					// A null content length is reported as -1, which OkHttp treats as an unknown
					// length.
					Long len = content.getContentLength();
					if(len != null)
						return len;
					else
						return -1;
				}
			};

			// Content-disposition header must be added to main header list
			String cDisp = content.getContentDisposition();
			if(cDisp != null)
				headers.addHeader("Content-Disposition", cDisp);
		}else{
			body = null;
		}

		Request.Builder builder = new Request.Builder();
		builder.method(method, body);
		builder.url(uri.toURL());

		for(HttpHeader header : headers){
			// header() replaces any earlier value with the same name, so if the collection holds a
			// name twice, only its last value is sent.
			builder.header(header.header, header.value);
		}

		Request request = builder.build();
		// execute blocks until the response is available, and the OkHttp response is then handed
		// to OkHttpResponse.
		Response response = this.client.newCall(request).execute();

		return new OkHttpResponse(response);
	}

	/**
	 * Creates a new Http client using the supplied client options.
	 */
	public OkHttpClient(HttpClientOptions options) throws NoSuchAlgorithmException, CertificateException, java.security.cert.CertificateException, KeyStoreException, IOException, KeyManagementException {

		// A null options object means all defaults: redirects followed, no proxy and default SSL
		// options.
		if(options == null)
			options = new HttpClientOptions();

		okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
		builder.followRedirects(options.http_follow_redirects);

		final SSLOptions sslOpts = options.ssl;
		final HTTPProxySettings proxy_options = options.proxy_options;

		// The custom verifier is installed only when host errors are ignored or a self-signed
		// certificate is configured; otherwise OkHttp's own host-name check stays in place.
		if(sslOpts.ignore_ssl_host_errors || (sslOpts.trusted_selfsigned_cert_base64 != null && !sslOpts.trusted_selfsigned_cert_base64.isEmpty())){
			builder.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String host, SSLSession sslSession) {
					if(sslOpts.ignore_ssl_host_errors)
						return true;
					// Checks run in order: the ignore flag, the accepted_domains list, the leaf
					// certificate's common name, then its subject alternative names. The first
					// match accepts the host.
					if(sslOpts.accepted_domains.contains(host))
						return true;
					sslSession.getPeerHost();

					try {
						Certificate[] certs = sslSession.getPeerCertificates();
						if (certs != null && certs.length != 0) {
							Certificate cert = certs[0];
							if (cert instanceof X509Certificate) {
								X509Certificate x509 = (X509Certificate) cert;

								Principal subjectDN = x509.getSubjectDN();
								if(subjectDN instanceof X500Principal){
									X500Principal x500Principal = (X500Principal) subjectDN;
									X500DistinguishedName dn = X500DistinguishedName.fromPrincipal(x500Principal);
									String commonName = dn.getCommonName();
									if(commonName != null && commonName.equalsIgnoreCase(host)){
										return true;
									}
								}

								Collection<List<?>> altNames = x509.getSubjectAlternativeNames();
								for(List<?> nameField : altNames){
									// Each alternative name is a list of a type number and a
									// value. Malformed entries are skipped rather than failing the
									// check.
									if(nameField == null || nameField.size() < 2 || !(nameField.get(0) instanceof Integer))
										continue;

									int nameType = (int) nameField.get(0);
									if(nameType != 0 && nameType != 2 /* otherName or dNSName */)
										continue;

									Object objName = nameField.get(1);
									if(objName instanceof String){
										String name = (String) objName;
										if(name.equalsIgnoreCase(host)){
											return true;
										}
									}
								}
							}
						}
						return false;
					}catch (Exception e){
						Logger.error(logtag, e.toString());
						return false;
					}
				}
			});
		}


		if(sslOpts.enable_pinned_certificates){
			CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();
			// Each pinned entry adds its host pattern with all of its pin strings.
			for(PinnedCertificates crt : sslOpts.pinned_certificates){
				certBuilder.add(crt.getPattern(), crt.getCertificates().toArray(new String[0]));
			}
			CertificatePinner pinner = certBuilder.build();
			builder.certificatePinner(pinner);
		}

		// Platform crypto access supplies the system CA certificates copied below.
		ICryptoAPI crypto = API.getPlatform().getCryptoApi();

		KeyStore keyStore = null;

		if(sslOpts.getRequiresCustomKeyStore()) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A key store must be loaded before use; loading with a null stream and password gives
			// an empty store for the following steps to fill.
			keyStore.load(null, null);
		}

		if(sslOpts.ssl_include_system_cas){
			ICryptoAPI.copyKeyStoreEntries(crypto.getSystemCACertificates(null, false), keyStore);
		}

		if(sslOpts.ssl_include_embedded_cas){
			ICryptoAPI.copyKeyStoreEntries(ICryptoAPI.getEmbeddedCACertificates(null), keyStore);
		}

		if(sslOpts.enable_selfsigned_cert && sslOpts.trusted_selfsigned_cert_base64 != null){
			byte[] rawCert = Base64.decode(sslOpts.trusted_selfsigned_cert_base64);
			CertificateFactory f = CertificateFactory.getInstance("X.509");
			Certificate cert = f.generateCertificate(new ByteArrayInputStream(rawCert));
			// The alias is the certificate's subject name, or the hex of its public key for a
			// non-X.509 certificate.
			String certName = cert instanceof X509Certificate ? ((X509Certificate) cert).getSubjectDN().toString() : Hex.encodeHexString(cert.getPublicKey().getEncoded());
			keyStore.setEntry(certName, new KeyStore.TrustedCertificateEntry(cert), null);
		}

		if(keyStore != null){
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Building the trust managers from this store means TLS trusts the certificates copied
			// or added above in place of the platform default trust.
			trustManagerFactory.init(keyStore);

			TrustManager[] tmgrs = trustManagerFactory.getTrustManagers();

			// The first trust manager is given both to the SSL context and to OkHttp alongside the
			// socket factory, so both use the same trust decisions.
			X509TrustManager trustManager = (X509TrustManager) tmgrs[0];

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{trustManager}, null);

			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			builder.sslSocketFactory(sslSocketFactory, trustManager);
		}


		if(options.proxy_enable){
			// Non-manual proxy settings are only logged, then applied the same way as manual ones.
			if(proxy_options.getConfigType() != HTTPProxyConfigType.Manual){
				Logger.debug(logtag, "OkHttpClient got proxy options with non-manual configuration. Using it anyway");
			}

			proxy_options.getProxyEndpoint();

			String proxyUser = proxy_options.getProxyUsername();
			String proxyPw = proxy_options.getProxyPassword();

			builder.proxy(proxy_options.toJavaProxy());
			if((proxyUser != null && !proxyUser.isEmpty()) || (proxyPw != null && !proxyPw.isEmpty())){
				// An authenticator is registered only when the user name or the password is
				// non-empty.
				builder.proxyAuthenticator(new Authenticator() {
					@Override
					public Request authenticate(Route route, Response response) throws IOException {
						// OkHttp calls this when the proxy demands authentication. The request is
						// retried with a Basic Proxy-Authorization header built from the
						// credentials read at construction.
						String credential = Credentials.basic(proxyUser, proxyPw);
						return response.request().newBuilder()
								.header("Proxy-Authorization", credential)
								.build();
					}
				});
			}
		}

		this.client = builder.build();
	}

	/**
	 * Creates a new HTTP client using default options.
	 */
	public OkHttpClient() throws CertificateException, java.security.cert.CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		// Delegates with fresh default options, which is the same as passing null.
		this(new HttpClientOptions());
	}
}
