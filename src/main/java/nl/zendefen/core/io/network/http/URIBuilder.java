/*
 * Collects the parts of a URI as separate, decoded fields and assembles them into a java.net.URI
 * on demand. A builder can start empty or be filled from an existing URI, then be edited through
 * the setters and built. Scheme and host are required both when set and at build time, while the
 * other parts may stay null and are then left out. User name and password are stored apart and
 * joined back into one user-info part when building.
 */
package nl.zendefen.core.io.network.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

public class URIBuilder {

	private String scheme;
	private String host;
	private Integer port;

	private String username;
	private String password;

	private String path;
	private String parameters;
	private String fragment;

	private static void assertScheme(String schemeValue){
		if(schemeValue == null || schemeValue.isEmpty())
			throw new IllegalArgumentException("Scheme may not be null or empty!");
	}

	private static void assertHost(String hostValue){
		if(hostValue == null || hostValue.isEmpty())
			throw new IllegalArgumentException("Host may not be null or empty!");
	}

	public static URIBuilder fromUri(URI uri){
		Objects.requireNonNull(uri);
		URIBuilder builder = new URIBuilder();
		// The host and scheme setters reject null, so a URI without a host, such as a relative
		// one, makes this throw IllegalArgumentException.
		builder.setHost(uri.getHost());
		builder.setScheme(uri.getScheme());
		// A URI without a port reports -1, which buildUri passes through unchanged, so it still
		// means no port.
		builder.setPort(uri.getPort());

		// TODO: escaped parts here?
		builder.setFragment(uri.getFragment());
		builder.setParameters(uri.getQuery());
		builder.setUserInfo(uri.getUserInfo());
		builder.setPath(uri.getPath());
		return builder;
	}

	private void assertMinimal(){
		assertScheme(this.scheme);
		assertHost(this.host);
	}

	public String getScheme(){
		return this.scheme;
	}

	public void setScheme(String schemeValue){
		assertScheme(schemeValue);
		this.scheme = schemeValue;
	}

	public String getHost(){
		return this.host;
	}

	public void setHost(String hostValue){
		assertHost(hostValue);
		this.host = hostValue;
	}

	public Integer getPort(){
		return this.port;
	}

	public void setPort(Integer portValue){
		// TODO: assert port
		this.port = portValue;
	}

	public String getUserName(){
		return this.username;
	}

	public void setUserName(String usernameValue){
		// TODO: is null allowed?
		this.username = usernameValue;
	}

	public String getPassword(){
		return this.password;
	}

	public void setPassword(String passwordValue){
		// TODO: is null allowed?
		this.password = passwordValue;
	}

	public String getPath(){
		return this.path;
	}

	/**
	 * Sets the URI path
	 * @param pathValue	The path (in decoded! form)
	 */
	public void setPath(String pathValue){
		// TODO: is null allowed?
		this.path = pathValue;
	}

	public String getParameters(){
		return this.parameters;
	}

	public void setParameters(String paramValue){
		// TODO: is null allowed?
		this.parameters = paramValue;
	}

	public String getFragment(){
		return this.fragment;
	}

	public void setFragment(String fragmentValue){
		// TODO: is null allowed?
		this.fragment = fragmentValue;
	}


	private String getUserInfoString(){
		if(this.username == null && this.password == null)
			return null;

		// User "bob" with password "pw" gives "bob:pw", and a password alone gives ":pw".
		// Returning null when both are absent leaves the user-info part out of the URI entirely.
		String r = "";
		if(this.username != null) r += this.username;
		if(this.password != null)
			r += ":" + this.password;
		return r;
	}

	private void setUserInfo(String value){
		this.username = null;
		this.password = null;
		if(value == null)
			return;

		// Splits at the first colon, so "bob:p:w" gives user "bob" and password "p:w". Without a
		// colon the whole value becomes the user name.
		int pos = value.indexOf(':');
		if(pos != -1){
			this.username = value.substring(0, pos);
			this.password = value.substring(pos + 1);
		}else{
			this.username = value;
		}
	}

	public URI buildUri() throws URISyntaxException {
		assertMinimal();
		// This constructor takes the decoded parts and quotes any characters not legal in their
		// positions, matching the decoded form that fromUri reads.
		return new URI(this.scheme, this.getUserInfoString(), this.host, this.port == null ? -1 : this.port, this.path, this.parameters, this.fragment);
	}

	@Override
	public String toString(){
		try{
			return buildUri().toString();
		}catch (Exception e){
			// Returning a marker instead of throwing keeps toString usable while required parts
			// are still missing.
			return "<INVALID>";
		}
	}
}
