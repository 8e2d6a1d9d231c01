/*
 * Authenticates by sending a collection of cookies. getCookies returns the live collection, so
 * callers can add to it after construction. The header is rebuilt from the collection on every
 * call, so changes made to it show up in the next header.
 */
package nl.zendefen.core.io.network.http.core.auth;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.http.core.cookies.CookieCollection;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public class CookieAuth implements IAuth {
    private static final String logtag = "CookieAuth";

    private CookieCollection cookies;

    public CookieAuth() {
        this.cookies = new CookieCollection();
    }

    public CookieAuth(CookieCollection cookies) {
        this.cookies = Objects.requireNonNull(cookies);
    }

    public CookieCollection getCookies() {
        return cookies;
    }

    private HttpHeader createHeader() {
        return cookies.toRequestHeader();
    }

    /**
     * Warns on every call, because the returned header carries only this collection's cookies and
     * can replace cookies already set on a request.
     */
    @Override
    public HttpHeader getHeader() {
        Logger.warning(logtag, "CookieAuth::getHeader called. Be careful not to overwrite existing cookies when using its result!");

        return createHeader();
    }
}
