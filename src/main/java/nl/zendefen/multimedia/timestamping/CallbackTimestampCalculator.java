/*
 * Delegates timestamp calculation to a callback supplied by the caller, passing the encoder buffer
 * info through and returning the callback's result unchanged.
 */
package nl.zendefen.multimedia.timestamping;

import android.media.MediaCodec;

import java.util.Objects;

public class CallbackTimestampCalculator implements IFrameTimestampCalculator {

    private final Callback callback;

    public CallbackTimestampCalculator(Callback callback) {
        // A null callback fails here, at construction, rather than on the first frame.
        this.callback = Objects.requireNonNull(callback);
    }

    public long calculatePtsMicroseconds(MediaCodec.BufferInfo bufferInfo) {
        return callback.getTimestamp(bufferInfo);
    }

    public interface Callback {

        long getTimestamp(MediaCodec.BufferInfo bufferInfo);
    }
}
