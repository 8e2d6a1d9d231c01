package nl.zendefen.core.io.network.http;

import nl.zendefen.core.io.network.http.core.connection.HTTPConnectionSettings;
import nl.zendefen.core.io.network.ssl.SSLOptions;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Options that influence the creation of a new HTTP client.
 */
public class ClientOptions extends SerializableBase {

	/**
	 * Default HTTP connection settings
	 */
	private HTTPConnectionSettings connection = new HTTPConnectionSettings();

	/**
	 * SSL/TLS options.
	 */
	private SSLOptions ssl = new SSLOptions();

	public HTTPConnectionSettings getConnectionSettings(){
		if(this.connection == null){
			this.connection = new HTTPConnectionSettings();
		}
		return this.connection;
	}

	public SSLOptions getSSLOptions(){
		if(this.ssl == null)
			this.ssl = new SSLOptions();
		return this.ssl;
	}

}
