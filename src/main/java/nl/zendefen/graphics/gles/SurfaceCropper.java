/*
 * Turns frames written into an input Surface into copies drawn on any number of output window
 * surfaces. The constructor has the GLES thread build an external OES texture, a SurfaceTexture
 * and Surface over it, a blit shader, and vertex and index buffers. Each frame the SurfaceTexture
 * delivers is drawn as a textured quad into every registered SurfaceCropperOutput in turn. Before
 * each draw, that output's IBlitAttributesUpdater may rewrite the shared vertex array, which is
 * how each output picks its crop. The outputs list is shared between caller threads and the frame
 * loop under outputsLock. release tears everything down on the GLES thread.
 */
package nl.zendefen.graphics.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES32;
import android.util.Log;
import android.view.Surface;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import nl.zendefen.graphics.gles.blit.DefaultBlitAttributesUpdater;
import nl.zendefen.graphics.gles.blit.IBlitAttributesUpdater;

public class SurfaceCropper {

    /**
     * Hooks run on the frame thread around each output's draw; onCropped is skipped if that
     * output's draw throws.
     */
    public static interface SurfaceCropperOutputCallbacks {
        public void onBeforeCrop();
        public void onCropped();
    }

    /**
     * Called once, at the end of a successful initialize, after every GL object exists.
     */
    public static interface SurfaceCropperCallbacks {
        public void onInitialized(SurfaceCropper instance);
    }

    /**
     * Inner class, so each output uses its enclosing cropper's gles_thread for all EGL work;
     * addOutput is the way to create one.
     */
    public class SurfaceCropperOutput {

        private boolean ownsOutputSurface = true;
        private SurfaceCropperOutputCallbacks callbacks = null;
        private Surface output_surface;
        private IBlitAttributesUpdater attrib_updater;
        private int output_width, output_height;
        private EGLSurface output_egl_surface;

        public SurfaceCropperOutput(Surface output_surface, boolean ownsOutputSurface, int output_width, int output_height, IBlitAttributesUpdater attrib_updater) throws Exception {
            this.output_surface = Objects.requireNonNull(output_surface);
            this.ownsOutputSurface = ownsOutputSurface;
            this.attrib_updater = attrib_updater;

            // Size checks come before createWindowSurface, so a rejected size such as 1921x1080
            // never allocates an EGL surface, while 1920x1080 passes both checks.
            if(output_width <= 0 || output_height <= 0){
                throw new IllegalArgumentException("SurfaceCropperOutput width and height must both be higher than zero!");
            }
            if(output_width % 2 != 0 || output_height % 2 != 0){
                throw new IllegalArgumentException("SurfaceCropperOutput width and height must both be multiples of two!");
            }

            this.output_width = output_width;
            this.output_height = output_height;

            output_egl_surface = gles_thread.createWindowSurface(output_surface);
        }

        public int getOutputWidth(){
            return output_width;
        }
        public int getOutputHeight(){
            return output_height;
        }

        /**
         * Binds this output's EGL surface as both draw and read target with the shared context, so
         * the GL calls that follow, including framebuffer 0, draw into this output's window.
         */
        public void makeCurrent() throws Exception {
            EGL10 bindings = gles_thread.getBindings();
            EGLDisplay display = gles_thread.getDisplay();
            EGLSurface egl_surface = output_egl_surface;
            if (!bindings.eglMakeCurrent(display, egl_surface, egl_surface, gles_thread.getContext())) {
                throw new Exception("Could not bind surface to EGL framebuffer 0!");
            }
        }

        public void swapBuffers() throws Exception {
            EGL10 bindings = gles_thread.getBindings();
            EGLDisplay display = gles_thread.getDisplay();
            if(!bindings.eglSwapBuffers(display, output_egl_surface)){
                throw new Exception("Could not perform eglSwapBuffers for surface!");
            }
        }

        /**
         * Fields are nulled after release, so a second call does nothing; failures are logged,
         * never thrown.
         */
        public void destroy(){
            try {
                if (output_egl_surface != null) {
                    gles_thread.destroyEGLSurface(output_egl_surface);
                }
                output_egl_surface = null;

                // The Android Surface is released only when this output owns it; otherwise the
                // caller keeps and releases it.
                if (output_surface != null && ownsOutputSurface) {
                    output_surface.release();
                }
                output_surface = null;
            } catch (Exception e){
                Log.e(logtag, "Got exception while destroying SurfaceCropperOutput! " + e.getMessage());
            }
        }

        /**
         * An output dropped without destroy has its EGL surface and owned Surface released when
         * the collector finalizes it.
         */
        @Override
        protected void finalize(){
            destroy();
        }

        public IBlitAttributesUpdater getBlitUpdater(){
            return attrib_updater;
        }

        /**
         * The frame loop reads the updater each frame, so a new one applies from the next frame;
         * null falls back to the default updater.
         */
        public void setBlitUpdater(IBlitAttributesUpdater updater){
            attrib_updater = updater;
        }

        public void setCallbacks(SurfaceCropperOutputCallbacks callbacks){
            this.callbacks = callbacks;
        }

    }

    private static final String logtag = "SurfaceCropper";

    /**
     * Shared by all croppers; used whenever an output has no updater or its updater returns false.
     */
    private static final DefaultBlitAttributesUpdater default_blit_updater = new DefaultBlitAttributesUpdater();

    private GLESThread gles_thread;
    private SurfaceCropperCallbacks callbacks;

    private final int src_width, src_height;
    /**
     * One array reused for every output: each updater edits it in place before upload, so an
     * updater sees whatever the previous output left in it.
     */
    private final float[] blit_shader_vertices = createDefaultBlitVertices();
    private Surface surface_src;
    private SurfaceTexture surface_texture;
    /**
     * Handles stay -1 until initialize fills them; releaseInternal sets them to 0 after deleting.
     */
    private int gl_tex_handle = -1;
    private int gl_program_handle = -1;
    private int gl_attrib_location_vertex_pos = -1;
    private int gl_attrib_location_tex_pos = -1;
    private int gl_uniform_location_texture = -1;
    private int gl_vertex_buffer_handle = -1;
    private int gl_index_buffer_handle = -1;

    /**
     * Guards outputs between addOutput/removeSurface on caller threads and the frame loop on the
     * GLES handler thread.
     */
    private final Object outputsLock = new Object();
    private List<SurfaceCropperOutput> outputs = new ArrayList<>();

    /**
     * Layout is 4 vertices of 5 floats, 20 floats in all. The t coordinate runs 0 at the top edge
     * to 1 at the bottom, the opposite direction to NDC y.
     */
    public static float[] createDefaultBlitVertices(){
        // NDC vertex position (3 float elements) followed by its texture position (2 float elements):
        // 0-2 position vector top right
        // 3-4 texture position top right
        // 5-7 position vector bottom right
        // 8-9 texture position bottom right
        // 10-12 position vector bottom left
        // 13-14 texture position bottom left
        // 15-17 position vector top left
        // 18-19 texture position top left
        return new float[] {
                  1.0f,  1.0f, 0.0f,
                  1.0f,  0.0f,
                  1.0f, -1.0f, 0.0f,
                  1.0f,  1.0f,
                 -1.0f, -1.0f, 0.0f,
                  0.0f,  1.0f,
                 -1.0f,  1.0f, 0.0f,
                  0.0f,  0.0f
        };
    }

    public SurfaceCropper(GLESThread gles_thread, int src_width, int src_height, SurfaceCropperCallbacks callbacks) throws Exception {
        if(gles_thread == null){
            throw new IllegalArgumentException("Cannot create SurfaceCropper without GLES thread!");
        }
        if(callbacks == null){
            throw new IllegalArgumentException("SurfaceCropper object must have its callbacks set!");
        }
        // A zero size is rejected and odd sizes fail the next check; for example, 720 passes and
        // 721 throws.
        if(src_width == 0 || src_height == 0){
            throw new IllegalArgumentException("Source width and height must be nonnull!");
        }
        if(src_width % 2 != 0 || src_height % 2 != 0){
            throw new IllegalArgumentException("Source width and height must be multiples of 2!");
        }

        this.gles_thread = gles_thread;
        this.callbacks = callbacks;
        this.src_width = src_width;
        this.src_height = src_height;

        Log.d(logtag, "Posting SurfaceCropper setup message to GLES thread. Current thread ID: "+ Thread.currentThread().getId());

        // All GL setup is handed to the GLES thread through invokeAndAwait, as the log line above
        // says, because GL objects must be created where the context is current.
        gles_thread.invokeAndAwait(this::initialize);
    }

    private void initialize() throws Exception {

        Log.d(logtag, "Initializing SurfaceCropper on GLES thread with the following GLES context:");
        Log.d(logtag, "GLES version: " + GLES32.glGetString(GLES32.GL_VERSION));
        Log.d(logtag, "GLES shading version: " + GLES32.glGetString(GLES32.GL_SHADING_LANGUAGE_VERSION));
        Log.d(logtag, "GLES renderer: " + GLES32.glGetString(GLES32.GL_RENDERER));
        Log.d(logtag, "GLES vendor: " + GLES32.glGetString(GLES32.GL_VENDOR));
        Log.d(logtag, "GLES extensions: " + GLES32.glGetString(GLES32.GL_EXTENSIONS));

        // Clear any pending GL error
        GLES32.glGetError();

        // Create the external GL texture that backs the SurfaceTexture
        try {
            // Checked exceptions from the helper are rethrown unchecked; initialize stops here and
            // onInitialized is never called.
            gl_tex_handle = gles_thread.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        } catch (Exception e){
            throw new RuntimeException(e);
        }

        // Create the SurfaceTexture, Surface and bind the SurfaceTexture to the frameavailable callback handler
        Log.d(logtag, "Creating SurfaceTexture from GL texture");
        surface_texture = new SurfaceTexture(gl_tex_handle);
        // Producers that don't set their own buffer size get src_width x src_height buffers.
        surface_texture.setDefaultBufferSize(src_width, src_height);
        // Passing the GLES thread's handler makes onFrameAvailable run on that thread, where the
        // GL context used by the frame loop lives.
        surface_texture.setOnFrameAvailableListener(new SurfaceTextureFrameReadyHandler(this), gles_thread.getHandler());
        Log.d(logtag, "Created SurfaceTexture and attached callback handler");
        Log.d(logtag, "Creating Surface based on SurfaceTexture");
        surface_src = new Surface(surface_texture);
        Log.d(logtag, "Created surface");

        // Create the blit shader and get the handles of its attributes
        try {
            gl_program_handle = gles_thread.createDefaultAttributedBlitShader();
        } catch(Exception e){
            throw new RuntimeException(e);
        }
        // These names must match the shader built by createDefaultAttributedBlitShader; GL returns
        // -1 for a name it doesn't find.
        gl_attrib_location_vertex_pos = GLES32.glGetAttribLocation(gl_program_handle, "attrib_in_vertex_pos");
        gl_attrib_location_tex_pos = GLES32.glGetAttribLocation(gl_program_handle, "attrib_in_tex_coord");
        gl_uniform_location_texture = GLES32.glGetUniformLocation(gl_program_handle, "tex");

        // Create the vertex and index buffers
        int[] buffer_ids = new int[2];
        // One call makes both buffer names: index 0 becomes the vertex buffer and index 1 the
        // index buffer; a 0 name means creation failed.
        GLES32.glGenBuffers(2, buffer_ids, 0);
        gles_thread.assertGLESError();

        // Vertex buffer
        if(buffer_ids[0] == 0){
            throw new Exception("Could not create vertex buffer!");
        }
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, buffer_ids[0]);
        gles_thread.assertGLESError();
        gl_vertex_buffer_handle = buffer_ids[0];

        // The handle must be stored first, because uploadAttributes binds gl_vertex_buffer_handle
        // itself and fills it with the default vertices.
        uploadAttributes();

        // Index buffer
        if(buffer_ids[1] == 0){
            throw new Exception("Could not create indices buffer!");
        }
        gl_index_buffer_handle = buffer_ids[1];
        GLES32.glBindBuffer(GLES32.GL_ELEMENT_ARRAY_BUFFER, buffer_ids[1]);
        gles_thread.assertGLESError();
        // 6 ints are 24 bytes. Triangle 0,1,3 covers top right, bottom right and top left, and
        // 1,2,3 covers bottom right, bottom left and top left, so the two share the diagonal from
        // bottom right to top left.
        GLES32.glBufferData(GLES32.GL_ELEMENT_ARRAY_BUFFER, Integer.BYTES * 6, IntBuffer.wrap(new int[] {
                        0, 1, 3, // first triangle
                        1, 2, 3  // second triangle
                }), GLES32.GL_STATIC_DRAW);
        gles_thread.assertGLESError();


        // Runs on the GLES thread, so the callback may issue GL calls or add outputs straight
        // away.
        callbacks.onInitialized(this);
    }

    private void uploadAttributes() throws Exception {
        FloatBuffer vertices_attrib_fbuffer = FloatBuffer.wrap(blit_shader_vertices);
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, gl_vertex_buffer_handle);
        gles_thread.assertGLESError();
        // 20 floats times 4 bytes is 80 bytes. DYNAMIC_DRAW suits contents that are re-uploaded
        // for every output on every frame.
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, blit_shader_vertices.length * Float.BYTES, vertices_attrib_fbuffer, GLES32.GL_DYNAMIC_DRAW);
        gles_thread.assertGLESError();
    }

    /**
     * Runs on the GLES handler thread for each new frame. updateTexImage comes before the
     * empty-list check, so each frame is consumed even when no output draws it.
     */
    private void onSurfaceTextureFrameReady() throws Exception {
        surface_texture.updateTexImage();

        // SurfaceTexture reports this in nanoseconds; the same value is given to every output for
        // this frame.
        long timestamp = surface_texture.getTimestamp();

        synchronized(outputsLock){

            if(outputs.isEmpty()){
                // Do not engage the rest of the rendering pipeline if there are no outputs to render the frame to.
                return;
            }

            EGL10 bindings = gles_thread.getBindings();
            EGLDisplay display = gles_thread.getDisplay();
            EGLContext context = gles_thread.getContext();

            // The lock is held for the whole pass, so addOutput and removeSurface wait until every
            // output has been drawn; outputs are drawn in the order they were added.
            for(SurfaceCropperOutput output : outputs){
                try {
                    if(output.callbacks != null){
                        output.callbacks.onBeforeCrop();
                    }

                    output.makeCurrent();

                    GLES32.glUseProgram(gl_program_handle);

                    IBlitAttributesUpdater updater = output.getBlitUpdater();
                    // Example: an updater that returns false, or a null updater, leaves the
                    // default updater to write into blit_shader_vertices, so that output gets the
                    // default quad.
                    if (updater == null || !updater.updateBlitAttributes(blit_shader_vertices)) {
                        default_blit_updater.updateBlitAttributes(blit_shader_vertices);
                    }
                    // Uploads the array as edited for this output, so each output draws with its
                    // own geometry even though the buffer is shared.
                    uploadAttributes();

                    GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, gl_vertex_buffer_handle);
                    GLES32.glEnableVertexAttribArray(gl_attrib_location_vertex_pos);
                    // Stride is 5 floats (20 bytes). Position is 3 floats at offset 0 and the
                    // texture coordinate is 2 floats at byte 12, so vertex 1's position is at
                    // bytes 20-31 and its coordinate at bytes 32-39.
                    GLES32.glVertexAttribPointer(gl_attrib_location_vertex_pos, 3, GLES32.GL_FLOAT, false, Float.BYTES * 5, 0);
                    GLES32.glEnableVertexAttribArray(gl_attrib_location_tex_pos);
                    GLES32.glVertexAttribPointer(gl_attrib_location_tex_pos, 2, GLES32.GL_FLOAT, false, Float.BYTES * 5, Float.BYTES * 3);

                    GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
                    GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, gl_tex_handle);

                    // Points the sampler at texture unit 0, the unit made active just above for
                    // the external texture.
                    GLES32.glUniform1i(gl_uniform_location_texture, 0);

                    // The viewport matches this output's size, so the quad fills the whole output;
                    // a 1280x720 output gets viewport 0,0,1280,720. The red clear shows wherever
                    // an updater's quad leaves pixels uncovered.
                    GLES32.glViewport(0, 0, output.getOutputWidth(), output.getOutputHeight());
                    GLES32.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
                    GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);
                    GLES32.glBindBuffer(GLES32.GL_ELEMENT_ARRAY_BUFFER, gl_index_buffer_handle);
                    // Framebuffer 0 is the window surface bound by makeCurrent.
                    GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0);
                    // Draws both triangles from 6 unsigned int indices, starting at offset 0 of
                    // the bound index buffer.
                    GLES32.glDrawElements(GLES32.GL_TRIANGLES, 6, GLES32.GL_UNSIGNED_INT, 0);

                    // Set the presentation timestamp for the output EGLSurface before swapping.
                    EglPresentationTime.set(timestamp);
                    // Presents the drawn frame on this output's window.
                    output.swapBuffers();

                    if(output.callbacks != null){
                        output.callbacks.onCropped();
                    }
                } catch (Exception e){
                    // A failing output is logged and skipped; the loop continues with the
                    // remaining outputs.
                    Log.e(logtag, "Got exception while rendering one of the SurfaceCropper outputs! " + e.getMessage());
                }
            }
        }
    }

    /**
     * Producers render into this Surface; each frame they queue starts one pass of the frame loop.
     */
    public Surface getInputSurface(){
        return surface_src;
    }

    public int getSourceWidth(){
        return src_width;
    }
    public int getSourceHeight(){
        return src_height;
    }

    /**
     * Runs on the GLES thread. GL objects are deleted first, then every output is destroyed and
     * the list cleared; nulling gles_thread last makes later release calls do nothing.
     */
    private void releaseInternal() throws Exception {

        if(gl_program_handle != 0) {
            GLES32.glDeleteProgram(gl_program_handle);
        }
        gl_program_handle = 0;

        // Releases the SurfaceTexture before deleting the GL texture it was built on.
        surface_src.release();
        surface_texture.release();

        // Release the GL texture
        if(gl_tex_handle != 0) {
            GLES32.glDeleteTextures(1, new int[]{gl_tex_handle}, 0);
        }
        gl_tex_handle = 0;

        if(gl_index_buffer_handle != 0){
            GLES32.glDeleteBuffers(1, new int[] { gl_index_buffer_handle }, 0);
        }
        gl_index_buffer_handle = 0;

        if(gl_vertex_buffer_handle != 0){
            GLES32.glDeleteBuffers(1, new int[] { gl_vertex_buffer_handle }, 0);
        }
        gl_vertex_buffer_handle = 0;

        synchronized (outputsLock){
            for(SurfaceCropperOutput output : outputs){
                output.destroy();
            }
            outputs.clear();
        }

        // Clear the GLESThread reference
        gles_thread = null;
    }

    /**
     * Errors during teardown are logged, not thrown, so release never fails for the caller.
     */
    public void release(){
        if(gles_thread != null) {
            try {
                gles_thread.invokeAndAwait(this::releaseInternal);
            } catch(Exception e){
                Log.e(logtag, "Got exception on disposal of SurfaceCropper! " + e.getMessage());
            }
        }
    }

    /**
     * The EGL window surface is created on the calling thread before the lock is taken; the output
     * is drawn from the next frame on.
     */
    public SurfaceCropperOutput addOutput(Surface output_surface, int output_width, int output_height, boolean ownsOutputSurface, IBlitAttributesUpdater blit_attribute_updater) throws Exception {
        SurfaceCropperOutput new_output = new SurfaceCropperOutput(output_surface, ownsOutputSurface, output_width, output_height, blit_attribute_updater);

        synchronized (outputsLock){
            outputs.add(new_output);
        }
        return new_output;
    }

    /**
     * Removes only by identity, because equals is not overridden. It does not call destroy, so the
     * caller must still destroy the output to free its EGL surface.
     */
    public void removeSurface(SurfaceCropperOutput output){
        synchronized (outputsLock){
            outputs.remove(output);
        }
    }

    /**
     * Connects the SurfaceTexture callback to the frame loop.
     */
    private class SurfaceTextureFrameReadyHandler implements SurfaceTexture.OnFrameAvailableListener {

        private final SurfaceCropper cropper;

        public SurfaceTextureFrameReadyHandler(SurfaceCropper cropper){
            this.cropper = cropper;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            try {
                // Errors outside the per-output catch, such as from updateTexImage, are rethrown
                // unchecked onto the handler thread.
                cropper.onSurfaceTextureFrameReady();
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

}
