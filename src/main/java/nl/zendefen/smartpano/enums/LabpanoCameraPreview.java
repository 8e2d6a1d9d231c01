/*
 * Lists Labpano hardware preview modes as width, height and framerate triplets, and looks them up
 * by exact triplet or by resolution. LabpanoVideoFramerate uses getByResolution to pick the
 * lowest-rate mode for a resolution, judged by getFrameRate. getFrameRate reads its rate from a
 * per-constant switch, while both lookups match on the triplet, so the two can differ, as for
 * PREVIEW_4048_2530_7 (7 against 14).
 */
package nl.zendefen.smartpano.enums;

import java.util.ArrayList;
import java.util.List;

/**
 *  Lists all possible hardware camera preview modes for the Labpano camera.
 */
public enum LabpanoCameraPreview
{
    PREVIEW_4048_2530_30(4048, 2530, 30),
    PREVIEW_3520_2200_24(3520, 2200, 24),
    PREVIEW_4048_2530_15(4048, 2530, 15),
    PREVIEW_4048_2530_7(4048, 2530, 14),
    PREVIEW_2880_1800_24(2880, 1800, 24),
    PREVIEW_2880_1800_15(2880, 1800, 15),
    PREVIEW_2192_1370_30(1920, 1200, 30),
    PREVIEW_2192_1370_24(1920, 1200, 24),
    PREVIEW_1920_1200_30(1920, 1200, 30),
    PREVIEW_512_320_30(512, 320, 30),
    PREVIEW_480_300_30(480, 300, 30),
    PREVIEW_448_280_22(448, 280, 20),
    PREVIEW_288_180_24(496, 310, 24),
    PREVIEW_400_250_24(400, 250, 24);

    /**
     * Array of three integers:  width, height and framerate of the preview mode.
     */
    public final int[] triplet;

    LabpanoCameraPreview(int width, int height, int framerate)
    {
        triplet = new int[] {width, height, framerate};
    }

    /**
     * Returns the first constant in declaration order whose three triplet values all match
     * exactly; no match throws.
     */
    public static LabpanoCameraPreview getByTriplet(int width, int height, int framerate)
    {
        for(LabpanoCameraPreview mode : values())
        {
            int[] vals = mode.triplet;
            if(vals[0] == width && vals[1] == height && vals[2] == framerate)
                return mode;
        }
        throw new IllegalArgumentException("Illegal LabpanoCameraPreview triplet!");
    }

    /**
     * Collects matching constants in declaration order, and an unknown resolution yields an empty
     * array rather than an exception. For 1920x1200 it returns PREVIEW_2192_1370_30,
     * PREVIEW_2192_1370_24 and PREVIEW_1920_1200_30.
     */
    public static LabpanoCameraPreview[] getByResolution(int width, int height)
    {
        List<LabpanoCameraPreview> out = new ArrayList<>();
        for(LabpanoCameraPreview mode : values())
        {
            int[] vals = mode.triplet;
            if(vals[0] == width && vals[1] == height)
                out.add(mode);
        }
        return out.toArray(new LabpanoCameraPreview[0]);
    }

    public int getWidth()
    {
        return triplet[0];
    }

    public int getHeight()
    {
        return triplet[1];
    }

    /**
     * Every constant needs a case here, because a constant added without one reaches the throw
     * below.
     */
    public int getFrameRate()
    {
        switch(this)
        {
            case PREVIEW_4048_2530_7:
            {
                return 7;
            }
            case PREVIEW_4048_2530_15:
            case PREVIEW_2880_1800_15:
            {
                return 15;
            }
            case PREVIEW_448_280_22:
            {
                return 22;
            }
            case PREVIEW_2880_1800_24:
            case PREVIEW_3520_2200_24:
            case PREVIEW_2192_1370_24:
            case PREVIEW_400_250_24:
            case PREVIEW_288_180_24:
            {
                return 24;
            }
            case PREVIEW_4048_2530_30:
            case PREVIEW_2192_1370_30:
            case PREVIEW_1920_1200_30:
            case PREVIEW_512_320_30:
            case PREVIEW_480_300_30:
            {
                return 30;
            }
        }
        // Reached only by a constant without a case; it also gives the method an ending the
        // compiler accepts.
        throw new IllegalArgumentException("Illegal LabpanoCameraPreview enumerant!");
    }

}
