/*
 * Owns one OpenGL ES context that shares nothing with other contexts; it is created during
 * construction and torn down by dispose. The constructor hands contextInit to invokeAndAwait,
 * which makes the context current without any surface, and EGL binds a current context per thread.
 * Every public method therefore wraps a private ...Internal method in invokeAndAwait, or in
 * getResult when a value comes back, while the Internal methods call each other directly. Static
 * helpers build GLSL source for a blit program that samples an external OES texture, and
 * linkProgramFromSources compiles and links that source.
 */
package nl.zendefen.graphics.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES32;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import nl.zendefen.framework.handlers.AwaitableHandlerThread;

/**
 * Dedicated OpenGL ES thread with a non-shared GLES context.
 */
public class GLESThread extends AwaitableHandlerThread {
    private static final String log_tag = "GLESThread";

    /**
     * Generates a simple vertex shader to use with the non-attributed fragment shaders
     * @return Vertex shader using #version 320 es and has vec3 input variable
     * "attrib_in_vertex_pos", vec2 input variable "attrib_in_tex_coord" and vec2 output
     * variable "attrib_frag_tex_coord"
     */
    public static String createBlitVertexShaderCode() {
        StringWriter vshaderwr = new StringWriter();
        PrintWriter vshaderwriter = new PrintWriter(vshaderwr);

        // The #version directive must come first in GLSL ES source, so nothing may be printed
        // before this line.
        vshaderwriter.println("#version 320 es\n");

        vshaderwriter.println("in vec3 attrib_in_vertex_pos;");
        vshaderwriter.println("in vec2 attrib_in_tex_coord;");

        vshaderwriter.println("out vec2 attrib_frag_tex_coord;");

        vshaderwriter.println("void main(){");
        // Positions pass straight through as clip-space coordinates with w = 1, so callers supply
        // vertices already in the -1..1 range; the texture coordinate is forwarded unchanged for
        // interpolation.
        vshaderwriter.println("   gl_Position = vec4(attrib_in_vertex_pos, 1.0);");
        vshaderwriter.println("   attrib_frag_tex_coord = attrib_in_tex_coord;");
        vshaderwriter.println("}");

        return vshaderwr.toString();
    }

    /**
     * Creates a simple fragment shader to use with the BLITTING shader program that uses
     * the GL_OES_EGL_image_external extension to source input images from
     * @return Shader code for a shader making use of the following inputs:
     * vec2 input variable "attrib_frag_tex_coord" which is the texture coordinate
     * sampled texture "tex", which has "samplerExternalOES" as type
     */
    public static String createSimpleBlitshaderFragmentCode() {
        StringWriter fshaderwr = new StringWriter();
        PrintWriter fshaderwriter = new PrintWriter(fshaderwr);

        fshaderwriter.println("#version 320 es");
        // samplerExternalOES can only be declared while this extension is enabled, so the shader
        // fails to compile without the directive.
        fshaderwriter.println("#extension GL_OES_EGL_image_external : require\n");

        // GLSL ES fragment shaders have no default float precision, so one must be declared before
        // any float variable is used.
        fshaderwriter.println("precision highp float;");
        fshaderwriter.println("in vec2 attrib_frag_tex_coord;");
        fshaderwriter.println("uniform samplerExternalOES tex;");
        fshaderwriter.println("out vec4 out_frag_color;");

        fshaderwriter.println("void main(){");
        fshaderwriter.println("   vec2 texcoord = attrib_frag_tex_coord;");
        fshaderwriter.println("   out_frag_color = texture(tex, texcoord);");
        fshaderwriter.println("}");

        return fshaderwr.toString();
    }

    /**
     * Same simple fragment shader as in createSimpleBlitshaderFragmentCode(), but repeats the
     * pixel lookup (mirrored vertically outside the unit range) to get a repeating image.
     * @return Shader code for a shader making use of the following inputs:
     * vec2 input variable "attrib_frag_tex_coord" which is the texture coordinate
     * sampled texture "tex", which has "samplerExternalOES" as type
     */
    public static String createRepeatingBlitshaderFragmentCode() {
        StringWriter fshaderwr = new StringWriter();
        PrintWriter fshaderwriter = new PrintWriter(fshaderwr);

        fshaderwriter.println("#version 320 es");
        fshaderwriter.println("#extension GL_OES_EGL_image_external : require\n");

        fshaderwriter.println("precision highp float;");
        fshaderwriter.println("in vec2 attrib_frag_tex_coord;");
        fshaderwriter.println("uniform samplerExternalOES tex;");
        fshaderwriter.println("out vec4 out_frag_color;");

        fshaderwriter.println("void main(){");
        // mod wraps both coordinates into 0..1 so the image tiles. For example 1.25 becomes 0.25,
        // and -0.25 becomes 0.75 because mod(x, 1) is x - floor(x).
        fshaderwriter.println("   vec2 texcoord = mod(attrib_frag_tex_coord, 1.0);");
        // Only y is mirrored, and only outside 0..1. For example y = 1.25 wraps to 0.25 and then
        // flips to 0.75. At exactly 1.0 the mod gives 0.0 with no flip, so that edge samples the
        // bottom row.
        fshaderwriter.println("   if(attrib_frag_tex_coord.y < 0.0 || attrib_frag_tex_coord.y > 1.0) { texcoord.y = 1.0 - texcoord.y; }");
        fshaderwriter.println("   out_frag_color = texture(tex, texcoord);");
        fshaderwriter.println("}");

        return fshaderwr.toString();
    }

    /**
     * contextInit fills in this EGL state and the Internal methods read it. eglConfigs[0] is the
     * chosen config, reused for every window surface. contextInit and contextDestroy both test
     * eglCtxt for null, so they refuse a second create or a destroy without a create.
     */
    private EGL10 eglBindings;
    private EGLConfig[] eglConfigs;
    private EGLDisplay eglDisp;
    private EGLContext eglCtxt;

    private void contextInit() throws Exception {
        Log.d(log_tag, "Setting up EGL context");
        // The guard stops a second call from replacing the context that is already in use.
        if (eglCtxt != null) {
            throw new RuntimeException("Cannot create an EGLContext as this GLESThread already has one!");
        }

        // Grab the EGL bindings
        eglBindings = (EGL10) EGLContext.getEGL();
        if (eglBindings == null) {
            throw new RuntimeException("Could not obtain EGL bindings!");
        }

        // Open a connection to the windowing system
        eglDisp = eglBindings.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisp == null) {
            throw new RuntimeException("Could not obtain EGL display!");
        }
        Log.d(log_tag, "Obtained EGL display");

        // Initialize the EGL subsystem such that we can create and manipulate EGL objects
        int[] eglVersion = new int[2];
        if (!eglBindings.eglInitialize(eglDisp, eglVersion)) {
            throw new RuntimeException("Could not initialize EGL! " + getEGLErrorDescription());
        }
        Log.d(log_tag, "Initialized EGL version: " + Integer.toString(eglVersion[0]) + "." + Integer.toString(eglVersion[1]));

        // Pick an EGL configuration for allocating EGLSurface objects as needed and for usage by this context
        int[] configCount = new int[1];
        // Attribute list of key/value pairs closed by EGL_NONE: an ES3-renderable RGBA 8-8-8-8
        // config with no depth or stencil buffer.
        int[] conf = new int[]{
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_NONE
        };

        eglConfigs = new EGLConfig[1];
        // Only one config is requested. The count and slot checks catch a call that returns true
        // but matched nothing.
        if (!eglBindings.eglChooseConfig(eglDisp, conf, eglConfigs, 1, configCount) || configCount[0] == 0 || eglConfigs[0] == null) {
            throw new RuntimeException("EGL config picking failed! " + getEGLErrorDescription());
        }
        Log.d(log_tag, "Choose EGL config");

        // Create an EGL context without data sharing possibilities with other contexts using
        // EGL10.EGL_NO_CONTEXT as a share target
        Log.d(log_tag, "Creating non-shared EGL context with client context version 3 with the chosen configuration");
        // Requests client version 3. The version actually granted is queried below and is rejected
        // when it is lower than 3.2, which the built shaders and GLES32 calls need.
        int[] contextattribs = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
        };

        eglCtxt = eglBindings.eglCreateContext(
                eglDisp,
                eglConfigs[0],
                EGL10.EGL_NO_CONTEXT,
                contextattribs
        );
        if (eglCtxt == null) {
            throw new RuntimeException("Could not create EGL context! " + getEGLErrorDescription());
        }
        Log.d(log_tag, "EGL context created");

        // Make our context current without any EGL surfaces
        Log.d(log_tag, "Making the new EGL context current on the GLES thread");
        // With EGL_NO_SURFACE for draw and read, textures, shaders and programs can be created
        // before any window surface exists. This class never binds a surface itself; getBindings,
        // getDisplay and getContext expose what that needs.
        if (!eglBindings.eglMakeCurrent(eglDisp, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglCtxt)) {
            throw new Exception("Failed to make EGL context without surfaces current on GLES thread!");
        }
        Log.d(log_tag, "EGL context made current (with EGL_NO_SURFACE for both read and draw surfaces)");

        // Query the context to see what kind of EGL context we got
        int[] contexttype = new int[1];
        int[] contextversion = new int[1];
        // Both queries run after eglMakeCurrent so that a context which was created but cannot be
        // used still aborts initialization here.
        if (!eglBindings.eglQueryContext(eglDisp, eglCtxt, EGL14.EGL_CONTEXT_CLIENT_TYPE, contexttype)) {
            throw new Exception("Could not query EGL client context type! Context might be invalid!");
        }

        if (!eglBindings.eglQueryContext(eglDisp, eglCtxt, EGL14.EGL_CONTEXT_CLIENT_VERSION, contextversion)) {
            throw new Exception("Could not query EGL client context version! Context might be invalid!");
        }

        // Make sure we got an OpenGL ES context
        if (contexttype[0] != EGL14.EGL_OPENGL_ES_API) {
            throw new Exception("Did not obtain an OpenGL ES context!");
        }

        // Make sure our client context version is OpenGL ES 3.2 or higher
        if (contextversion[0] < 3) {
            throw new Exception("Got an OpenGL ES context version lower than three!");
        }
        int[] glversion = new int[2];
        GLES32.glGetIntegerv(GLES32.GL_MAJOR_VERSION, glversion, 0);
        GLES32.glGetIntegerv(GLES32.GL_MINOR_VERSION, glversion, 1);
        if (glversion[0] < 3 || (glversion[0] == 3 && glversion[1] < 2)) {
            throw new Exception("Got an OpenGL ES context version lower than 3.2!");
        }
    }

    /**
     * Destroys the context before terminating the display it belongs to. Because both fields are
     * nulled, a second call throws at the guard.
     */
    private void contextDestroy() {
        if (eglCtxt == null) {
            throw new RuntimeException("Could not destroy EGLContext because none has yet been created!");
        }

        // Destroy context
        Log.d(log_tag, "Destroying EGL context");
        eglBindings.eglMakeCurrent(eglDisp, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        eglBindings.eglDestroyContext(eglDisp, eglCtxt);
        eglCtxt = null;

        // Terminate windowing connection
        Log.d(log_tag, "Terminating EGL windowing connection");
        eglBindings.eglTerminate(eglDisp);
        eglDisp = null;
    }

    /**
     * Construction passes contextInit to invokeAndAwait, so the context becomes current on the
     * thread that later runs every Internal method. No GL wrapper works before this step.
     */
    public GLESThread() throws Exception {
        // Create the GLES thread
        super("GLESThread");

        Log.d(log_tag, "Sending context creation request to GLES thread");
        invokeAndAwait(this::contextInit);
    }

    /**
     * eglGetError returns the last EGL error of the calling thread and resets it to success. Each
     * read consumes the code, and it only reflects calls made on that same thread.
     */
    private int getEGLErrorInternal() {
        return eglBindings.eglGetError();
    }
    public int getEGLError() throws Exception { return getResult(this::getEGLErrorInternal); }

    /**
     * The static overload maps a code to text through GLUtils. The no-argument versions first read
     * and clear the pending error.
     */
    private String getEGLErrorDescriptionInternal() { return getEGLErrorDescription(getEGLErrorInternal()); }
    public String getEGLErrorDescription() throws Exception { return getResult(this::getEGLErrorDescriptionInternal); }
    public static String getEGLErrorDescription(int error) {
        return GLUtils.getEGLErrorString(error);
    }

    /**
     * glGetError hands back one pending flag per call, so this text describes only one recorded
     * error and any others remain queued.
     */
    private String getGLESErrorDescriptionInternal() { return GLU.gluErrorString(GLES32.glGetError()); }
    public String getGLESErrorDescription() throws Exception { return getResult(this::getGLESErrorDescriptionInternal); }

    private void assertGLESErrorInternal() throws Exception {
        // Only the first code is reported. The loop clears the rest so a later check does not fail
        // on errors raised before it. For example, with two errors pending, the exception names
        // the first and the second is discarded.
        int code = GLES32.glGetError();
        // Drain away additional errors
        while(GLES32.glGetError() != GLES32.GL_NO_ERROR);

        if(code != GLES32.GL_NO_ERROR) {
            throw new Exception("OpenGL error: " + GLU.gluErrorString(code));
        }
    }

    public void assertGLESError() throws Exception {
        invokeAndAwait(this::assertGLESErrorInternal);
    }

    private void assertThreadId() {
        // Compares the caller's thread id with this HandlerThread's own id; a mismatch throws
        // IllegalAccessError.
        if(Thread.currentThread().getId() != getId()) {
            throw new IllegalAccessError("Call may only be performed from the GLESThread itself!");
        }
    }

    /**
     * Uses the same config as the context, so the surface can later be made current with it. The
     * null attribute list requests default window surface attributes.
     */
    private EGLSurface createWindowSurfaceInternal(Object nativewindow) throws Exception {
        // Create an EGL surface for the given native window
        EGLSurface surface = eglBindings.eglCreateWindowSurface(eglDisp, eglConfigs[0], nativewindow, null);
        if(surface == null) {
            throw new Exception("Failed to create EGLSurface for user-specified window! " + getEGLErrorDescription());
        }

        return surface;
    }

    /**
     * The caller owns the returned surface and releases it with destroyEGLSurface.
     */
    public EGLSurface createWindowSurface(Object nativewindow) throws Exception {
        return getResult(() -> createWindowSurfaceInternal(nativewindow));
    }

    /**
     * Leaves the new texture bound to textarget, so callers such as the four-argument overload can
     * act on it immediately.
     */
    private int createTextureInternal(int textarget) throws Exception {
        int gltex[] = new int[1];
        GLES32.glGenTextures(1, gltex, 0);

        // Make sure generation of the textures succeeded
        if (gltex[0] == 0) {
            throw new Exception("Failed to create GL texture! " + getGLESErrorDescription());
        }

        // Set texture parameters for the generated texture as used in the linked fragment shader and we are done
        GLES32.glBindTexture(textarget, gltex[0]);
        // An unsupported target makes the bind fail, and checking here reports that before the
        // parameter calls add more errors.
        assertGLESErrorInternal();
        // Linear filtering with edge clamping is accepted for external OES textures as well as 2D
        // ones, so these defaults suit both targets.
        GLES32.glTexParameterf(textarget, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameterf(textarget, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(textarget, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
        GLES32.glTexParameteri(textarget, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);

        return gltex[0];
    }

    public int createTexture(int textarget) throws Exception {
        return getResult(() -> createTextureInternal(textarget));
    }

    public void destroyEGLSurface(EGLSurface surface) throws Exception {
        // Runs eglDestroySurface with the display the surface was created on.
        invokeAndAwait(() -> eglBindings.eglDestroySurface(eglDisp, surface));
    }

    private int createTextureInternal(int textarget, int format, int width, int height) throws Exception {
        // Reuses the one-argument overload, so the texture is already bound and configured when
        // storage is allocated below.
        int gltex = createTextureInternal(textarget);

        // Unbind PBOs if currently bound
        GLES32.glBindBuffer(GLES32.GL_PIXEL_UNPACK_BUFFER, 0);

        // Allocate texture storage for a single channel texture with a single byte per pixel
        GLES32.glTexImage2D(textarget, 0, format, width, height, 0, GLES32.GL_RED, GLES32.GL_UNSIGNED_BYTE, null);
        assertGLESErrorInternal();

        return gltex;
    }

    public int createTexture(int textarget, int format, int width, int height) throws Exception {
        return getResult(() -> createTextureInternal(textarget, format, width, height));
    }

    /**
     * Safely releases all GLES context resources and stops thread execution as soon as possible.
     * Note that this will kill the GLESThread
     */
    public void dispose() {
        // isAlive keeps a repeated call, such as the one from finalize after an explicit dispose,
        // from posting work to a quit thread. Teardown failures are only logged, and the thread is
        // quit regardless.
        if(isAlive()) {
            try {
                invokeAndAwait(this::contextDestroy);
            } catch (Exception e) {
                Log.e(log_tag, "Got exception on GLES context disposal: " + e.getMessage());
            }
            quitSafely();
        }
    }

    @Override
    protected void finalize() {
        dispose();
    }

    /**
     * These getters expose EGL objects for use on the GLES thread. getContext and getDisplay
     * return null after dispose, because contextDestroy clears those fields.
     */
    public EGL10 getBindings() {
        return eglBindings;
    }

    public EGLContext getContext() {
        return eglCtxt;
    }

    public EGLDisplay getDisplay() {
        return eglDisp;
    }

    private void compileShaderInternal(int shaderhandle) throws Exception {
        // Compile the shader source on the GLES thread
        GLES32.glCompileShader(shaderhandle);

        // Query the compilation result
        int[] result = new int[1];
        GLES32.glGetShaderiv(shaderhandle, GLES32.GL_COMPILE_STATUS, result, 0);

        // Verify compilation was successful
        if(result[0] != GLES32.GL_TRUE) {
            String infolog = GLES32.glGetShaderInfoLog(shaderhandle);
            throw new Exception("Shader compilation failed! " + infolog);
        }
    }
    /**
     * Expects a shader whose source has already been set with glShaderSource;
     * compileShaderInternal does not set it.
     */
    public void compileShader(int shaderId) throws Exception {
        invokeAndAwait(() -> compileShaderInternal(shaderId));
    }

    private void linkProgramInternal(int programhandle) throws Exception {
        // Link the program on the GLES thread
        GLES32.glLinkProgram(programhandle);

        // Query the linking result
        int[] result = new int[1];
        GLES32.glGetProgramiv(programhandle, GLES32.GL_LINK_STATUS, result, 0);

        // Verify linking was successful
        if (result[0] != GLES32.GL_TRUE) {
            String infolog = GLES32.glGetProgramInfoLog(programhandle);
            throw new RuntimeException("Program linking failed! " + infolog);
        }
    }
    public void linkProgram(int progid) throws Exception {
        invokeAndAwait(() -> linkProgramInternal(progid));
    }

    private int createShaderInternal(int type) throws Exception {
        // glCreateShader returns 0 for an invalid type or on failure, and that case is turned into
        // an exception.
        int shaderhandle = GLES32.glCreateShader(type);
        if(shaderhandle == 0) {
            throw new Exception("Failed to create shader of given type!");
        }

        return shaderhandle;
    }
    public int createShader(int type) throws Exception {
        return getResult(() -> createShaderInternal(type));
    }

    private int createProgramInternal() throws Exception {
        int progid = GLES32.glCreateProgram();
        if(progid == 0) {
            throw new Exception("Failed to create GLES32 program!");
        }

        return progid;
    }

    /**
     * Steps run in order and any failure deletes what was created and throws, so a program id is
     * returned only after both shaders compile and the program links.
     */
    private int linkProgramFromSourcesInternal(String vsrc, String fsrc) throws Exception {
        int vsh = 0, fsh = 0, progid = 0;
        try {
            // Create and compile the vertex shader
            vsh = createShaderInternal(GLES32.GL_VERTEX_SHADER);
            GLES32.glShaderSource(vsh, vsrc);
            compileShaderInternal(vsh);

            // Create and compile the fragment shader
            fsh = createShaderInternal(GLES32.GL_FRAGMENT_SHADER);
            GLES32.glShaderSource(fsh, fsrc);
            compileShaderInternal(fsh);

            // Create program and attach the shaders
            progid = createProgramInternal();
            GLES32.glAttachShader(progid, vsh);
            GLES32.glAttachShader(progid, fsh);

            // Attempt to link the program
            linkProgramInternal(progid);
        } catch (Exception e) {
            GLES32.glDeleteProgram(progid);
            GLES32.glDeleteShader(vsh);
            GLES32.glDeleteShader(fsh);
            throw e;
        }

        // Release shader resources as they are not needed anymore as they are linked into the program
        GLES32.glDeleteShader(vsh);
        // Deleting attached shaders only marks them; GL keeps them alive until the program that
        // holds them is deleted.
        GLES32.glDeleteShader(fsh);

        return progid;
    }

    public int linkProgramFromSources(String vsrc, String fsrc) throws Exception {
        return getResult(() -> linkProgramFromSourcesInternal(vsrc, fsrc));
    }

    /**
     * Pairs the pass-through vertex shader with the repeating fragment shader. The resulting
     * program reads the attributes attrib_in_vertex_pos and attrib_in_tex_coord and the sampler
     * uniform tex.
     */
    public int createDefaultAttributedBlitShader() throws Exception {
        return linkProgramFromSources(createBlitVertexShaderCode(), createRepeatingBlitshaderFragmentCode());
    }
}
