/*
 * Declares how a caller asks the hub to carry out an HTTP request on its behalf, either blocking
 * until the response arrives or receiving it through a callback, both bounded by a time limit in
 * milliseconds.
 */
package nl.zendefen.mms.core.hubextensions;

import java.io.IOException;

import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyResponseParameters;

public interface IHubHTTPProxyExtension {

    /// Request HTTP response data asynchronously.
    void requestHTTPAsync(HttpProxyRequestParameters request, long timeLimitMs, HTTPResponseCallback callback) throws IOException;

    /// Request HTTP response data synchronously.
    HttpProxyResponseParameters requestHTTPSync(HttpProxyRequestParameters request, long timeLimitMs) throws IOException;

    interface HTTPResponseCallback {
        void onResponse(HttpProxyResponseParameters response);
        void onExpired();
    }

}
