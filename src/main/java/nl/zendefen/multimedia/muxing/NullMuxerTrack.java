/*
 * Track for NullMuxer that only keeps its index and format; writeData discards every buffer.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Objects;

public class NullMuxerTrack implements IMediaTrack {

    private int iTrack = -1;
    private MediaFormat fmt = null;

    /**
     * The index is stored as given with no range check, and a null format throws.
     */
    public NullMuxerTrack(MediaFormat fmt, int iTrack){
        this.iTrack = iTrack;
        this.fmt = Objects.requireNonNull(fmt);
    }

    @Override
    public int getIndex() { return iTrack; }

    @Override
    public MediaFormat getFormat() { return fmt; }

    @Override
    public void writeData(ByteBuffer buf, MediaCodec.BufferInfo bufInfo, long dts) { /* stub method */ }
}
