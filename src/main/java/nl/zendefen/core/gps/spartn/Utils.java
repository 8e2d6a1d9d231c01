/*
 * Splits raw byte input into whole SPARTN packets through a native routine. The static block calls
 * API.initialize() when the class loads and turns an IOException there into a RuntimeException, so
 * the class fails to load rather than reaching the native call.
 */
package nl.zendefen.core.gps.spartn;

import java.io.IOException;

import nl.zendefen.core.API;

/**
 * Utility functions for dealing with SPARTN data.
 */
public class Utils {
    public static final String logtag = "SPARTNUtils";

    static {
        try {
            API.initialize();
        } catch (IOException e) {
            throw new RuntimeException(e); // If we can't load the library we should crash, it's not recoverable
        }
    }

    private Utils() {
    }

    /**
     * Attempts to split an input source of bytes (which may contain partial SPARTN packets) into complete, separate SPARTN packets.
     */
    public static native byte[][] splitSPARTNPackets(byte[] input);
}
