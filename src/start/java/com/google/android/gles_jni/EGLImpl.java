/*
 * The host's part: stands in for the device's EGL binding (com.google.android.gles_jni.EGLImpl, the EGL10 that
 * EGLContext.getEGL() gives), which under Robolectric is native code that is not there. Robolectric leaves javax.* to
 * the JVM's class loader, so no shadow reaches it: this class comes first on the class path instead. It renders
 * nothing: display, config, context and window surfaces are plain objects, and eglSwapBuffers queues the window's
 * frame to the Surface's consumer (an encoder's input surface, an ImageReader), as a swap does. Only the calls that
 * GLESThread and SurfaceCropper make are there; the others report that this host has none.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EGLImpl implements EGL10 {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098, EGL_CONTEXT_CLIENT_TYPE = 0x3097, EGL_OPENGL_ES_API = 0x30A0;

    private static final class Display extends EGLDisplay {}

    private static final class Config extends EGLConfig {}

    private static final class Context extends EGLContext {
        final int version;

        Context(int version) {
            this.version = version;
        }

        @Override
        public GL getGL() {
            return null;
        }
    }

    /** The window is the app's Surface, whose class is Robolectric's class loader's: it is reached by reflection. */
    private static final class Window extends EGLSurface {
        final Object surface;

        Window(Object surface) {
            this.surface = surface;
        }
    }

    private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new Display();
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] version) {
        version[0] = 1;
        version[1] = 4;
        return true;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) configs[0] = new Config();
        count[0] = 1;
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        int version = 1;
        for (int i = 0; attribs != null && i + 1 < attribs.length; i += 2)
            if (attribs[i] == EGL_CONTEXT_CLIENT_VERSION) version = attribs[i + 1];
        return new Context(version);
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        if (attribute == EGL_CONTEXT_CLIENT_TYPE) value[0] = EGL_OPENGL_ES_API;
        else if (attribute == EGL_CONTEXT_CLIENT_VERSION) value[0] = ((Context) context).version;
        else return fail(EGL_BAD_ATTRIBUTE);
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        if (window != null) return new Window(window);
        fail(EGL_BAD_NATIVE_WINDOW);
        return EGL_NO_SURFACE;
    }

    /** Queues the frame to the window's consumer. */
    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = ((Window) surface).surface;
        try {
            ClassLoader app = window.getClass().getClassLoader();
            Class<?> type = Class.forName("android.view.Surface", false, app);
            Method lock = type.getMethod("lockCanvas", Class.forName("android.graphics.Rect", false, app));
            Object canvas = lock.invoke(window, (Object) null);
            type.getMethod("unlockCanvasAndPost", lock.getReturnType()).invoke(window, canvas);
            return true;
        } catch (ReflectiveOperationException e) {
            return fail(EGL_BAD_SURFACE);
        }
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public int eglGetError() {
        int code = error.get();
        error.set(EGL_SUCCESS);
        return code;
    }

    private static UnsupportedOperationException none() {
        return new UnsupportedOperationException("not on this host");
    }

    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw none(); }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw none(); }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw none(); }
    @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { throw none(); }
    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw none(); }
    @Override public EGLContext eglGetCurrentContext() { throw none(); }
    @Override public EGLDisplay eglGetCurrentDisplay() { throw none(); }
    @Override public EGLSurface eglGetCurrentSurface(int which) { throw none(); }
    @Override public String eglQueryString(EGLDisplay d, int name) { throw none(); }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw none(); }
    @Override public boolean eglReleaseThread() { throw none(); }
    @Override public boolean eglWaitGL() { throw none(); }
    @Override public boolean eglWaitNative(int engine, Object pixmap) { throw none(); }
}
