/*
 * Static native helpers for XSens messages. The static block calls API.initialize once at class
 * initialization. An IOException there becomes a RuntimeException, so the class fails to load and
 * none of the native methods can be reached.
 */
package nl.zendefen.core.gps.xbus;

import java.io.IOException;

import nl.zendefen.core.API;

/**
 * Static helper providing some conversion and utility methods for XSens messages for use by other classes.
 */
public class Utils
{
    public static final String logtag = "XBusUtils";

    static
    {
        try { API.initialize(); }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    private Utils()
    { }

    public static native byte[] encodeGNSS(byte[] xsense_msg);

    public static native long parseDeviceId(byte[] xsense_msg);

    public static native String parseProductCode(byte[] xsense_msg);

    public static native String parseFirmwareRevision(byte[] xsense_msg);
}
