/*
 * Maps an encoder output buffer's info to a presentation timestamp in microseconds.
 */
package nl.zendefen.multimedia.timestamping;

import android.media.MediaCodec;

public interface IFrameTimestampCalculator {
    public long calculatePtsMicroseconds(MediaCodec.BufferInfo encoderOutBufferInfo);
}
