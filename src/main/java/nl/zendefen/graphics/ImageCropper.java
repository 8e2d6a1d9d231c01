/*
 * Creates an ImageReader for RGBA_8888 frames and gives producers its input surface to render
 * into. Each available frame goes to onImage, which locks a hardware canvas on the destination
 * surface, checks the format and reads the first plane's pixel buffer; after that the listener
 * closes the image to give its buffer back to the reader.
 */
package nl.zendefen.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/** Receives graphic frames through an ImageReader, meant to be cropped onto the destination Surface. */
public class ImageCropper {


    //region ImageReaderHandler
    private static class ImageReaderHandler implements ImageReader.OnImageAvailableListener {

        /**
         * This back reference lets the static listener pass frames to the private onImage.
         */
        private ImageCropper cropper;


        public ImageReaderHandler(ImageCropper cropper) {
            this.cropper = cropper;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage returns null when no new image is queued, so the callback logs it
            // and returns without touching the cropper.
            Image image = reader.acquireNextImage();
            if (image == null) {
                String logtag = "ImageCropper";
                Log.e(logtag, "Failed to dequeue Image from ImageReader!");
                return;
            }
            // onImage has to finish before the image is closed, because the plane buffers are
            // valid only while the image is open.
            try {
                cropper.onImage(image);
            } finally {
                // Close the image
                image.close();
            }
        }
    }
    //endregion

    //region Fields
    private ImageReader reader;
    private ImageReaderHandler reader_image_handler;
    private Surface surface_destination;
    //endregion

    public ImageCropper(Surface surface_destination, int maxWidth, int maxHeight, int maxImages) {
        // A null surface is rejected up front, before any reader is created.
        if (surface_destination == null) throw new NullPointerException("Destination surface cannot be null!");

        // Setup
        this.surface_destination = surface_destination;

        // Create ImageReader (non-secure samples)
        reader = ImageReader.newInstance(maxWidth, maxHeight, PixelFormat.RGBA_8888, maxImages);

        // Set listener
        reader_image_handler = new ImageReaderHandler(this);
        // A null handler sends callbacks to the Looper of the thread running this constructor, so
        // that thread must have a Looper.
        reader.setOnImageAvailableListener(reader_image_handler, null);
    }

    public Surface getInputSurface() {
        return reader.getSurface();
    }

    private void onImage(Image image) {
        Canvas canvas_out = surface_destination.lockHardwareCanvas();
        try {

        int image_format = image.getFormat();
        int image_width = image.getWidth();
        int image_height = image.getHeight();
        // Only RGBA_8888, the format the reader was created with, is accepted; any other format
        // throws.
        if (image_format != PixelFormat.RGBA_8888) throw new IllegalArgumentException("Unsupported image format");

        // Todo: get pixels from image, pass them to canvas
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        // Plane[0] has RGBA_8888 data
        Image.Plane image_framebuffer_rgba8888 = image.getPlanes()[0];
        // For RGBA_8888 the single plane holds 4 bytes per pixel; rows can be padded, so the row
        // stride may be larger than width × 4.
        ByteBuffer image_rgba8888_buffer = image_framebuffer_rgba8888.getBuffer();
        } finally {
            surface_destination.unlockCanvasAndPost(canvas_out);
        }


    }
}
