// Stand-in for the camera SDK's stitcher (com.pi.pano.PiPano): the per-frame event, the memomotion
// ratio (PilotSDK's stand-in puts every ratio-th frame into the video surface) and the spatial
// media step after a recording.
package com.pi.pano;

import android.util.Log;

import java.io.File;

public class PiPano {
    static volatile int memomotionRatio = 1;

    /** What the stitcher reports for each frame it renders. */
    public static class UpdateFrameEvent {
        /** System.nanoTime() when the frame was drawn */
        public long timestamp_ns;
        public long timestamp_ms;
        /** spread of the lenses' capture times for this frame */
        public long lens_spread_ns;
    }

    public static void setMemomotionRatio(int ratio) {
        memomotionRatio = ratio;
    }

    /**
     * Checks the finished recording for the spatial media step; this stand-in writes no metadata
     * into it. Returns 0 for a readable file, -1 otherwise.
     */
    public int spatialMediaImpl(String path, boolean stereo, String extra) {
        File file = new File(path);
        int result = file.isFile() && file.canRead() ? 0 : -1;
        Log.d("PiPano", "spatial media for " + path + ": " + result);
        return result;
    }
}
