/*
 * Stand-in for libSmdMuxing's nl.zendefen.graphics.gles.EglPresentationTime.nativeSet: hands the
 * timestamp to eglPresentationTimeANDROID for the current EGL display and draw surface. Where the
 * host has no EGL library, no such extension or no current surface (as under Robolectric), it
 * returns false and the Java side carries on without frame timestamps.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>

#define EGL_DRAW 0x3059

typedef void *(*get_display_fn)(void);
typedef void *(*get_surface_fn)(int32_t);
typedef void *(*get_proc_fn)(const char *);
typedef unsigned (*presentation_time_fn)(void *, void *, int64_t);

JNIEXPORT jboolean JNICALL Java_nl_zendefen_graphics_gles_EglPresentationTime_nativeSet(JNIEnv *env, jclass cls, jlong timestampNanos)
{
    static void *egl;
    if (!egl && !(egl = dlopen("libEGL.so.1", RTLD_NOW | RTLD_LOCAL))) return JNI_FALSE;
    get_display_fn get_display = (get_display_fn)dlsym(egl, "eglGetCurrentDisplay");
    get_surface_fn get_surface = (get_surface_fn)dlsym(egl, "eglGetCurrentSurface");
    get_proc_fn get_proc = (get_proc_fn)dlsym(egl, "eglGetProcAddress");
    if (!get_display || !get_surface || !get_proc) return JNI_FALSE;
    presentation_time_fn set_time = (presentation_time_fn)get_proc("eglPresentationTimeANDROID");
    void *display = get_display(), *surface = get_surface(EGL_DRAW);
    if (!set_time || !display || !surface) return JNI_FALSE;
    return set_time(display, surface, timestampNanos) ? JNI_TRUE : JNI_FALSE;
}
