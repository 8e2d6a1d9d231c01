/*
 * Gets the frame count for framerate-based timestamps from a caller-supplied callback instead of
 * storing it. Each timestamp request asks the callback for the current frame number, and the base
 * class scales that number by the frame interval.
 */
package nl.zendefen.multimedia.timestamping.ratebased;

import java.util.Objects;

/**
 * A framerate timestamp calculator that obtains the current frame count
 * using a provided callback implementation.
 */
public class CallbackFramerateTimestampCalculator extends FramerateTimestampCalculatorBase {
    private final Callback callback;

    public CallbackFramerateTimestampCalculator(float frameRate, Callback countSource) {
        super(frameRate);
        // Rejects a null callback here, so the failure shows at construction and not at the first
        // timestamp.
        this.callback = Objects.requireNonNull(countSource);
    }

    @Override
    protected long getCurrentFrameCount() {
        // The callback is called once per timestamp calculation, and its value is used as given
        // with no range check.
        return callback.getFrameNumber();
    }

    /**
     * Callback to allow this provider to get the current frame count for
     * the timestamp calculation. The callback returns the video frame
     * number (0, 1, 2, ...) for the current, system-buffered encoder frame.
     */
    public interface Callback {
        /**
         * Returns the video frame number (0, 1, 2, ...) for the
         * current, system-buffered encoder frame. Under normal conditions,
         * subsequent calls to this method should result in a monotonically
         * increasing series.
         *
         * @return The current video frame number.
         */
        long getFrameNumber();
    }
}
