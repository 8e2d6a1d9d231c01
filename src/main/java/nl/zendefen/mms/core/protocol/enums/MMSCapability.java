/*
 * Maps the capability strings exchanged in the protocol to constants, one per feature such as PTZ,
 * RTK passthrough or HTTP proxying.
 */
package nl.zendefen.mms.core.protocol.enums;

import java.util.Objects;

public enum MMSCapability
{
    PTZ("ptz"),
    RTKPassthrough("rtk_passthrough"),
    RTKRecipient("rtk_recipient"),
    HTTPProxy("http_proxy"),
    HTTPProxyConfig("http_proxy_config");

    public final String value;

    MMSCapability(String value)
    {
        this.value = value;
    }

    public static MMSCapability fromString(String string)
    {
        // Null throws NullPointerException; otherwise the first match ignoring case wins, and an
        // unknown string throws IllegalArgumentException.
        Objects.requireNonNull(string);

        for (MMSCapability capability : values())
        {
            if (capability.value.equalsIgnoreCase(string))
                return capability;
        }

        throw new IllegalArgumentException("Illegal MMSCapability enumerant!");
    }
}
