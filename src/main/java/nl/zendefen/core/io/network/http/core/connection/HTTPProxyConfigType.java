/*
 * Chooses whether proxy settings are entered by hand or taken FromMMS.
 */
package nl.zendefen.core.io.network.http.core.connection;

public enum HTTPProxyConfigType {
    Manual,
    FromMMS
}
