/*
 * Callback interface through which panorama view events reach a listener: surface creation, taps,
 * media player lifecycle, mode changes, and pre- and post-encoder frame updates.
 */
package com.pi.pano;

import android.media.MediaPlayer;

public interface PanoSurfaceViewListener {
	void onPanoSurfaceViewCreate();
	void onSingleTapConfirmed();
	void onMediaPlayerCreate(MediaPlayer mediaPlayer);
	void onMediaPlayerRelease();
	void onPanoModeChange(int mode);
    boolean onPiPanoPreEncoderSurfaceUpdate(PiPano.UpdateFrameEvent event, boolean stitching);
    void onPiPanoEncoderSurfaceUpdate(PiPano.UpdateFrameEvent event, boolean stitching);
}
