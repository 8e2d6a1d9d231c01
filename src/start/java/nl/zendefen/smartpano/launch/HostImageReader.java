/*
 * The host's ImageReader images, what the device's give: an image holds its frame in planes (RGBA_8888: one plane,
 * 4 bytes a pixel). Robolectric's legacy graphics make the images but give them no planes, so this shadow (registered
 * in robolectric.properties) gives each image its plane. The legacy canvas that drew the frame records the drawing
 * without pixels, so the plane's pixels stay blank.
 */
package nl.zendefen.smartpano.launch;

import android.media.Image;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class HostImageReader extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image image;

    @Implementation
    protected Image.Plane[] nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        int width = image.getWidth();
        Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Image.Plane[] planes = (Image.Plane[]) Array.newInstance(plane, 1);
        planes[0] = ReflectionHelpers.callConstructor(plane.asSubclass(Image.Plane.class),
                ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, width * 4),
                ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(width * image.getHeight() * 4)));
        return planes;
    }
}
