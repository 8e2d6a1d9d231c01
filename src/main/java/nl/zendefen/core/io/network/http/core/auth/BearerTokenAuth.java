/*
 * Wraps a non-null token and emits it as an "Authorization: Bearer <token>" header, sending the
 * token exactly as given.
 */
package nl.zendefen.core.io.network.http.core.auth;

import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public class BearerTokenAuth implements IAuth {
    private String token;

    public BearerTokenAuth(String token) {
        this.token = Objects.requireNonNull(token);
    }

    @Override
    public HttpHeader getHeader() {
        return new HttpHeader("Authorization", "Bearer " + token);
    }
}
