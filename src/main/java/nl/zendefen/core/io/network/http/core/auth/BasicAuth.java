/*
 * Builds an HTTP Basic Authorization header from a username and an optional password. The
 * "user:password" text is Base64-encoded when the header is built, not when the object is created.
 */
package nl.zendefen.core.io.network.http.core.auth;

import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeader;
import nl.zendefen.core.utils.Base64;

public class BasicAuth implements IAuth {
    private String username;
    private String password;

    public BasicAuth(String username, String password) {
        this.username = Objects.requireNonNull(username);
        this.password = password;    // password can be null or empty
    }

    /**
     * Splits at the first colon only, so "bob:a:b" gives username "bob" and password "a:b". With
     * no colon the whole string becomes the username and the password stays null.
     */
    public BasicAuth(String usernameAndPassword) {
        // Format is [user]:[password], which can be parsed in the end using Base64.
        // No prefix like 'Basic ' is used here!
        Objects.requireNonNull(usernameAndPassword);

        int separatorIdx = usernameAndPassword.indexOf(':');
        username = usernameAndPassword;

        if(separatorIdx != -1) {
            username = usernameAndPassword.substring(0, separatorIdx);
            password = usernameAndPassword.substring(separatorIdx + 1);
        }
    }

    @Override
    public HttpHeader getHeader() {
        // A null password leaves out the colon entirely, while an empty password gives "user:".
        String credentials = username;

        if(password != null) {
            credentials += ":" + password;
        }

        return new HttpHeader("Authorization", "Basic " + Base64.encode(credentials));
    }
}
