/*
 * Splits raw byte input into whole RTCM-3 packets through a native routine. The static block runs
 * API.initialize() when the class is first loaded, so that runs before any split call and an
 * IOException there stops the class from loading.
 */
package nl.zendefen.core.gps.rtcm3;

import java.io.IOException;

import nl.zendefen.core.API;

/**
 * Utility functions for dealing with RTCM-3 data.
 */
public class Utils {
    public static final String logtag = "RTCM3Utils";

    static {
        try {
            API.initialize();
        } catch (IOException e) {
            throw new RuntimeException(e); // If we can't load the library we should crash, it's not recoverable
        }
    }

    private Utils() { }

    /**
     * Attempts to split an input source of bytes (which may contain partial RTCM-3 packets) into complete, separate RTCM-3 packets.
     */
    public static native byte[][] splitRTCM3Packets(byte[] input);
}
