// Stand-in for the camera SDK's listener interface (com.pi.pano.PanoSDKListener): the events that
// PilotSDK's stand-in reports to the app.
package com.pi.pano;

public interface PanoSDKListener {
    void onPanoCreate();

    void onPanoRelease();

    void onChangePreviewMode(int mode);

    void onSingleTap();

    void onPiPanoEncoderSurfaceUpdate(PiPano.UpdateFrameEvent event, boolean isFrameSync);

    boolean onPiPanoPreEncoderSurfaceUpdate(PiPano.UpdateFrameEvent event, boolean isFrameSync);
}
