/*
 * The host's part: the device's OpenGL ES, which Robolectric lacks. Robolectric's own GLES20 stand-in gives names
 * to textures, shaders and programs; this adds buffer names (glGenBuffers), which SurfaceCropper asks for, and the
 * camera's GL ES version, 3.2, which GLESThread checks (glGetIntegerv). Every other GL call draws nothing.
 */
package nl.zendefen.smartpano.launch;

import android.opengl.GLES20;
import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class HostGles extends ShadowGLES20 {
    private static int buffers;

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) names[offset + i] = ++buffers;
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] values, int offset) {
        if (name == GLES30.GL_MAJOR_VERSION) values[offset] = 3;
        else if (name == GLES30.GL_MINOR_VERSION) values[offset] = 2;
    }
}
