/*
 * Hands a frame timestamp to native code through nativeSet, loaded from the SmdMuxing library when
 * the class initializes. Once loading or a native call fails, the shared available flag stays
 * false, and every later set returns false without retrying.
 */
package nl.zendefen.graphics.gles;

import android.util.Log;

public final class EglPresentationTime {
    private static final String logtag = "EglPresentationTime";
    private static boolean available = true;

    private EglPresentationTime() {}

    static {
        try {
            System.loadLibrary("SmdMuxing");
        } catch (UnsatisfiedLinkError e) {
            available = false;
            Log.w(logtag, "native library not available, frame timestamps are not passed on: " + e.getMessage());
        }
    }

    public static boolean set(long timestamp) {
        // Zero or negative timestamps return false before native code is reached.
        if (!available || timestamp <= 0) {
            return false;
        }

        try {
            return nativeSet(timestamp);
        } catch (UnsatisfiedLinkError e) {
            available = false;
            Log.w(logtag, "eglPresentationTimeANDROID not available: " + e.getMessage());
            return false;
        }
    }

    private static native boolean nativeSet(long timestampNanos);
}
