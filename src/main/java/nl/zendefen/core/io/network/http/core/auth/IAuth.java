/*
 * Common contract for authentication schemes. Each scheme supplies one header, and apply stores it
 * among a preset client's default headers so that later requests carry it.
 */
package nl.zendefen.core.io.network.http.core.auth;

import java.util.Objects;

import nl.zendefen.core.io.network.http.clients.PresetHttpClientDecorator;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public interface IAuth {
    default void apply(PresetHttpClientDecorator client) {
        Objects.requireNonNull(client);

        client.getDefaultHeaders().updateHeader(getHeader());
    }

    HttpHeader getHeader();
}
