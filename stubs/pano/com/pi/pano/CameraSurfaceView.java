// Stand-in for the camera SDK's preview view (com.pi.pano.CameraSurfaceView): the view PilotSDK's
// stand-in puts into the preview container; it holds the stitcher and writes unstitched recordings.
package com.pi.pano;

import android.content.Context;
import android.view.SurfaceView;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class CameraSurfaceView extends SurfaceView {
    /** Told when an unstitched recording fails. */
    public interface RecordErrorListener {
        void onError(String error);
    }

    private final PiPano piPano = new PiPano();

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public PiPano getPiPano() {
        return piPano;
    }

    /**
     * Without lenses there is nothing unstitched to record: the file at the path is a plain
     * placeholder naming what was asked.
     */
    public void startRecord(String path, RecordErrorListener listener, int codec, int mode) {
        try (Writer out = new FileWriter(path)) {
            out.write("unstitched recording placeholder, codec " + codec + ", mode " + mode + "\n");
        } catch (IOException e) {
            listener.onError(e.toString());
        }
    }
}
