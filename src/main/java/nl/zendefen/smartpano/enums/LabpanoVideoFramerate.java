/*
 * Lists the output framerates for Labpano video, each with its per-frame duration and label, and
 * maps a rate to the slowest camera preview mode fast enough to supply it. It also gives the
 * factor by which footage at this rate must be sped up to play at a target rate.
 */
package nl.zendefen.smartpano.enums;

/**
 *  Lists all framerates available for Labpano video encoding/streaming.
 */
public enum LabpanoVideoFramerate
{
    FrameRate03FPS(0.3f, "0.3FPS"),
    FrameRate1FPS(1.0f, "1FPS"),
    FrameRate2FPS(2.0f, "2FPS"),
    FrameRate3FPS(3.0f, "3FPS"),
    FrameRate4FPS(4.0f, "4FPS"),
    FrameRate7FPS(7.0f, "7FPS"),
    FrameRate24FPS(24.0f, "24FPS");

    public final long frame_duration_usec;
    public final float framerate;
    public final String display_name;

    LabpanoVideoFramerate(float fps, String name)
    {
        framerate = fps;
        display_name = name;
        // The int-by-float division runs in float and the cast truncates: 24 FPS gives 41666 and
        // 0.3 FPS gives 3333333 microseconds.
        frame_duration_usec = (long)(1000000 / framerate);
    }

    public float getActualFPS()
    {
        return framerate;
    }

    /**
     * Returns the {@link LabpanoCameraPreview} enumerant that can deliver at least
     * this framerate, but still as low as possible.
     */
    public LabpanoCameraPreview getMinimumRequiredCameraPreviewType()
    {
        // Only PREVIEW_3520_2200_24 has this resolution, so rates up to 24 FPS return it and any
        // higher rate would throw.
        return getMinimumRequiredCameraPreviewType(3520, 2200);
    }

    /**
     * Skips modes slower than this rate and keeps the slowest of the rest, with the strict
     * comparison keeping the earlier mode on ties. For 7 FPS at 1920x1200 the candidates run at
     * 30, 24 and 30, so PREVIEW_2192_1370_24 wins.
     */
    public LabpanoCameraPreview getMinimumRequiredCameraPreviewType(int vwidth, int vheight)
    {
        double fps = getActualFPS(); //minimal required FPS
        LabpanoCameraPreview[] modes = LabpanoCameraPreview.getByResolution(vwidth, vheight);
        LabpanoCameraPreview best_match = null;
        for(LabpanoCameraPreview mode : modes)
        {
            if(fps > mode.getFrameRate())
                continue; //mode's framerate not high enough

            if(best_match == null || best_match.getFrameRate() > mode.getFrameRate())
            {
                best_match = mode; //better match found
            }
        }
        if(best_match == null)
            throw new IllegalArgumentException("No LabpanoCameraPreview enumerant found " +
                    "that can provide a high enough framerate for the given resolution!");
        return best_match;
    }

    /**
     * Returns the necessary ratio of the target framerate divided by this framerate,
     * rounded up; that is, for LabpanoVideoFramerate.FrameRate03FPS and a target
     * framerate of 24FPS, the returned value is 80.
     */
    public int getMemomotionRatio(int target_fps)
    {
        // The cast truncates, so 0.3 FPS compares as 0 and never takes the shortcut. Otherwise the
        // division is rounded up, so 7 FPS toward 24 gives 24 / 7 ≈ 3.43, which becomes 4.
        return (int) framerate == target_fps ? 1 : (int)Math.ceil(target_fps / framerate);
    }

    @Override
    public String toString()
    {
        return display_name;
    }
}
