/*
 * Supplies the frame count for framerate-based timestamps from a field instead of an external
 * source. The base class multiplies this count by the frame interval to get the presentation time.
 */
package nl.zendefen.multimedia.timestamping.ratebased;

/**
 * A framerate timestamp calculator that takes the frame count from its
 * internal counter.
 */
public class AutoIncFramerateTimestampCalculator extends FramerateTimestampCalculatorBase {
    // counter
    private long frameCount = -1;
    private boolean frameAutoInc = true;

    public AutoIncFramerateTimestampCalculator(float frameRate, long initialFrameCount, boolean autoIncrement) {
        super(frameRate);
        // A negative starting count is clamped to 0, so -5 starts the timeline at frame 0 and a
        // timestamp of 0 µs.
        this.frameCount = ((initialFrameCount < 0) ? 0 : initialFrameCount);
        this.frameAutoInc = autoIncrement;
    }

    public AutoIncFramerateTimestampCalculator(float frameRate) {
        this(frameRate, 0, true);
    }

    @Override
    public long getCurrentFrameCount() {
        return frameAutoInc ? frameCount++ : frameCount;
    }

    /**
     * Unlike the constructor, this setter does not clamp, so a negative value yields a negative
     * timestamp.
     */
    public void setCurrentFrameCount(long frameCount) {
        this.frameCount = frameCount;
    }

    public boolean getAutoIncrement() {
        return frameAutoInc;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.frameAutoInc = autoIncrement;
    }
}
