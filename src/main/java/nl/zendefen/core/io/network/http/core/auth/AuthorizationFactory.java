/*
 * Maps an AuthorizationType and its configured string to the matching IAuth implementation. None
 * yields null rather than an object, so callers must check for null before applying it. A Cookie
 * value is parsed as a Cookie header value, and Basic and Bearer reject a null value in their
 * constructors.
 */
package nl.zendefen.core.io.network.http.core.auth;

import java.util.Objects;

import nl.zendefen.core.io.network.http.core.cookies.CookieCollection;

public class AuthorizationFactory {
    private AuthorizationFactory() {
    }

    public static IAuth createAuth(AuthorizationType type, String value) {
        Objects.requireNonNull(type);

        switch(type) {
            case None:
                return null;
            case Basic:
                return new BasicAuth(value);
            case Bearer:
                return new BearerTokenAuth(value);
            case Cookie:
                return new CookieAuth(CookieCollection.fromHeaderValue(value));
            default:
                throw new IllegalArgumentException("Unsupported AuthorizationType " + type);
        }
    }
}
