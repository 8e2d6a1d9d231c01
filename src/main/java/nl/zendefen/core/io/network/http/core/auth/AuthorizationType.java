/*
 * Lists the supported authentication schemes. requiresValue tells whether a credential string must
 * go with the choice, and it is false only for None.
 */
package nl.zendefen.core.io.network.http.core.auth;

public enum AuthorizationType {
    None,
    Basic,
    Bearer,
    Cookie;

    public boolean requiresValue() {
        switch(this) {
            case None:
                return false;
            default:
                return true;
        }
    }
}
