/*
 * Prepares encoder output for a native pipeline input and hands it over through writeDataInternal
 * together with its pts. For video tracks, codec-config buffers are stored in a CodecSpecificData
 * instead of being sent. Keyframes get that data prepended, but only once the CodecSpecificData
 * reports an update; otherwise the keyframe goes out alone with a warning. All other buffers are
 * copied as they are.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.multimedia.Utils;
import nl.zendefen.multimedia.codecs.CodecSpecificData;

public class GStreamerMediaTrack implements IMediaTrack {

    private static final String logtag = "GStreamerMediaTrack";

    private int index = -1;
    private long appsrc = 0;
    private MediaFormat fmt;
    private String mime;
    private CodecSpecificData csd;

    GStreamerMediaTrack(MediaFormat fmt, int track_index){
        this.fmt = Objects.requireNonNull(fmt, "Cannot create GStreamerMediaTrack without specifying a MediaFormat!");

        if(track_index < 0) throw new IllegalArgumentException("Track index may not be lower than zero!");
        this.index = track_index;

        Log.d(logtag, "Added GStreamerMediaTrack with MediaFormat: " + fmt.toString());

        this.mime = fmt.getString(MediaFormat.KEY_MIME);
        this.csd = new CodecSpecificData(fmt);
    }

    @Override
    public int getIndex() { return index; }

    @Override
    public MediaFormat getFormat() {
        return fmt;
    }

    @Override
    public void writeData(ByteBuffer buffer, MediaCodec.BufferInfo info, long dts) {

        Objects.requireNonNull(buffer);
        Objects.requireNonNull(info);

        buffer.position(0);
        buffer.mark();

        int dataOffset = 0;
        byte[] bufferArr = null;
        long pts = info.presentationTimeUs;

        if(this.mime.startsWith("video/")){
            //codec config data ?
            boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                Log.d(logtag, "Got codec config data with pts: " + pts);
                csd.updateFromBuffer(buffer, info);
                return;
            }

            if(isKeyFrame){
                Log.d(logtag, "Got keyframe data with pts: " + pts);

                // Example: with 20 bytes of config data and an info.size of 500, the array sent is
                // 520 bytes, with the frame starting at offset 20.
                if(csd.getUpdateFlag()){
                    Log.d(logtag, "Prepending config data to keyframe at pts: " + pts);
                    byte csdArr[] = Utils.byteBufferToArray(csd.prepareBuffer());

                    bufferArr = new byte[csdArr.length + info.size];
                    System.arraycopy(csdArr, 0, bufferArr, 0, csdArr.length);
                    dataOffset = csdArr.length;
                }
                else{
                    Log.w(logtag, "Got keyframe but had no codec data yet! Keyframe may not be decodable!");
                }
            }
        }

        if(bufferArr == null) {
            bufferArr = new byte[info.size];
        }

        // Fills from dataOffset, so any prepended config stays in front of the frame.
        buffer.get(bufferArr, dataOffset, info.size);
        writeDataInternal(bufferArr, pts);
    }

    private native void writeDataInternal(byte[] buffer, long pts);
}
