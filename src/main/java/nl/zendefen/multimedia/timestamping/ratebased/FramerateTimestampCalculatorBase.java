/*
 * Turns a frame count into a presentation timestamp in microseconds by multiplying it by a fixed
 * frame interval. Subclasses supply only the count, and the rate and interval setters both write
 * the same stored interval.
 */
package nl.zendefen.multimedia.timestamping.ratebased;

import android.media.MediaCodec;

import nl.zendefen.multimedia.timestamping.IFrameTimestampCalculator;

/**
 * Base class for frame timestamp providers based on a framerate.
 */
public abstract class FramerateTimestampCalculatorBase implements IFrameTimestampCalculator {
    /**
     * Only the interval is stored, and the framerate is always derived from it, so the two setters
     * overwrite each other.
     */
    private float frameInterval;

    public FramerateTimestampCalculatorBase(float frameRate) {
        setFrameRate(frameRate);
    }

    /**
     * Obtains the configured framerate in frames per second (fps).
     *
     * @return The configured framerate.
     */
    public float getFrameRate() {
        // Reciprocal of the stored interval, so a 0.04 s interval reads back as 25 fps.
        return (1f / frameInterval);
    }

    /**
     * Configures the framerate. Will be used for timestamp
     * calculation.
     *
     * @param frameRate New framerate in frames per second (fps).
     */
    public void setFrameRate(float frameRate) {
        // Zero is not rejected, and 1f / 0 gives an infinite interval in float arithmetic.
        if (frameRate < 0) {
            throw new IllegalArgumentException("Cannot set negative framerate!");
        }

        frameInterval = 1f / frameRate;
    }

    /**
     * Obtains the configured frame interval (= 1 / frameRate) in seconds.
     *
     * @return The configured interval.
     */
    public float getFrameIntervalSeconds() {
        return frameInterval;
    }

    /**
     * Configures the frame interval. Will be used directly as a multiplier on the
     * counter total (in seconds).
     *
     * @param frameIntervalSeconds The new frame interval in seconds.
     */
    public void setFrameIntervalSeconds(float frameIntervalSeconds) {
        if (frameIntervalSeconds < 0) {
            throw new IllegalArgumentException("Cannot set negative frame interval!");
        }

        frameInterval = frameIntervalSeconds;
    }

    @Override
    public long calculatePtsMicroseconds(MediaCodec.BufferInfo bufferInfo) {
        // The count is multiplied by the interval before rounding to whole microseconds, so
        // rounding error does not build up over frames. The buffer info
        // argument is not read.
        return Math.round(getCurrentFrameCount()
            * (frameInterval * 1e6d));
    }

    /**
     * Returns the video frame number (0, 1, 2, ...) for the
     * current, system-buffered encoder frame. Under normal conditions,
     * subsequent calls to this method should result in a monotonically
     * increasing series.
     *
     * @return The current video frame number.
     */
    protected abstract long getCurrentFrameCount();
}
