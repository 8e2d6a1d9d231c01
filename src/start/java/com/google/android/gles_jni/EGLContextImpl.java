/*
 * The host's part: stands in for the device's EGL context handle (com.google.android.gles_jni.EGLContextImpl), which
 * EGL10 makes for EGL_NO_CONTEXT. The device's builds a GL 1.x binding in native code that is not there under
 * Robolectric; nothing here asks for that binding (see EGLImpl).
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
