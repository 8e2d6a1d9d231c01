/*
 * Implements the surface cropper callback interface with an initialization handler that does
 * nothing.
 */
package nl.zendefen.smartpano

import nl.zendefen.graphics.gles.SurfaceCropper

class PreviewCropperCallbacks : SurfaceCropper.SurfaceCropperCallbacks {
    override fun onInitialized(cropper: SurfaceCropper) {}
}
