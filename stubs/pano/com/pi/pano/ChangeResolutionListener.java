// Stand-in for the camera SDK's resolution callback (com.pi.pano.ChangeResolutionListener):
// PilotSDK.changeCameraResolution answers through it with the new width and height.
package com.pi.pano;

public abstract class ChangeResolutionListener {
    /** set by the caller when the cameras are reopened in the current mode */
    public boolean mReopen;

    public abstract void onChangeResolution(int width, int height);
}
