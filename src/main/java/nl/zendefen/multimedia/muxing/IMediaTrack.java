/*
 * One muxer input: its index, its MediaFormat, and a sink for encoded buffers with a dts.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface IMediaTrack {
    public int getIndex();
    public MediaFormat getFormat();
    public void writeData(ByteBuffer buf, MediaCodec.BufferInfo bufInfo, long dts);
}
