/*
 * Produces timestamps by adding a fixed step of magicalConstant microseconds to the last
 * timestamp, seeding from the encoder's own timestamp when no last value is set yet.
 */
package nl.zendefen.multimedia.timestamping;

import android.media.MediaCodec;

import java.util.Objects;

public class MagicalConstantTimestampCalculator implements IFrameTimestampCalculator {

    public static final int DEFAULT_MAGICAL_CONSTANT = 33333;

    private long lastPtsMicros = -1;
    private boolean autoUpdateLastPts = true;
    private int magicalConstant = DEFAULT_MAGICAL_CONSTANT;

    public MagicalConstantTimestampCalculator(long initialPtsMicros, boolean autoUpdateLastPts, int magicalConstant) {
        // A zero or negative step falls back to 33333 µs.
        if(magicalConstant <= 0)
            magicalConstant = DEFAULT_MAGICAL_CONSTANT;

        this.lastPtsMicros = initialPtsMicros;
        this.autoUpdateLastPts = autoUpdateLastPts;
        this.magicalConstant = magicalConstant;
    }

    public MagicalConstantTimestampCalculator() {
        this(0, true, DEFAULT_MAGICAL_CONSTANT);
    }

    public long calculatePtsMicroseconds(MediaCodec.BufferInfo bufferInfo) {
        Objects.requireNonNull(bufferInfo);

        // A last value of zero or less means unseeded; for example, a first presentationTimeUs of
        // 1000000 returns 1033333, then 1066666 with auto-update.
        if(lastPtsMicros <= 0)
            lastPtsMicros = bufferInfo.presentationTimeUs;

        long calculatedPts = lastPtsMicros + magicalConstant;
        // Without auto-update the base stays fixed, so every call after seeding returns the same
        // value.
        if(autoUpdateLastPts)
            lastPtsMicros = calculatedPts;

        return calculatedPts;
    }
}
