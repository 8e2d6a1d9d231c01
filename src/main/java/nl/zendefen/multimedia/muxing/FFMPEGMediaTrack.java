/*
 * Turns encoder output buffers into byte arrays for the native muxer of FFMPEGMediaMuxer. For
 * video tracks, codec-config buffers are stored in a CodecSpecificData built from the MediaFormat
 * instead of being written, and that data is placed in front of every keyframe. Other buffers, and
 * all buffers of non-video tracks, pass through as plain copies. Each result goes to the parent
 * muxer with its pts and the caller's dts.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.multimedia.Utils;
import nl.zendefen.multimedia.codecs.CodecSpecificData;

public class FFMPEGMediaTrack implements IMediaTrack {

    private static final String logtag = "FFMPEGMediaTrack";

    private int track_index = -1;
    private int stream_index = -1;
    private String mime;
    private MediaFormat format;
    private FFMPEGMediaMuxer parentMuxer;
    private CodecSpecificData csd;

    FFMPEGMediaTrack(FFMPEGMediaMuxer muxer, MediaFormat fmt, int track_index){
        this.format = Objects.requireNonNull(fmt);
        this.parentMuxer = Objects.requireNonNull(muxer);

        if(track_index < 0) throw new IllegalArgumentException("Track index may not be lower than zero!");
        this.track_index = track_index;

        Log.d(logtag, "Added FFMPEGMediaTrack with MediaFormat: " + fmt.toString());

        this.mime = format.getString(MediaFormat.KEY_MIME);
        this.csd = new CodecSpecificData(fmt);
    }

    @Override
    public int getIndex() { return track_index; }

    @Override
    public MediaFormat getFormat() {
        return format;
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


            //Prepend codec config data to keyframes
            if (isKeyFrame) {
                // The config data is prepended whether or not it has been updated. Example: 30
                // bytes of config and an info.size of 1000 give a 1030-byte array, with the frame
                // written from offset 30.
                byte[] csdArr = Utils.byteBufferToArray(csd.prepareBuffer());

                bufferArr = new byte[csdArr.length + info.size];
                System.arraycopy(csdArr, 0, bufferArr, 0, csdArr.length);
                dataOffset = csdArr.length;
            }
        }

        if(bufferArr == null) {
            bufferArr = new byte[info.size];
        }

        // Copies exactly info.size bytes, placed after any prepended config data.
        buffer.get(bufferArr, dataOffset, info.size);

        parentMuxer.writeTrackData(this.stream_index, bufferArr, pts, dts);
    }
}
