/*
 * Collects a codec's configuration bytes, either from the csd-0, csd-1 and csd-2 entries of a
 * MediaFormat at construction or from a codec output buffer flagged as codec config, and joins
 * them into one ByteBuffer. Captured config data, once present, takes precedence over the three
 * parts in prepareBuffer. The update flag starts true, is raised by updateFromBuffer and cleared
 * by prepareBuffer, so callers can poll getUpdateFlag to learn when a new buffer is due. Getters
 * return the stored arrays and MediaFormat themselves, so changes made by callers reach this
 * object.
 */
package nl.zendefen.multimedia.codecs;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.multimedia.Utils;

/**
 * Utility class to store MediaCodec CSD data in an interchangable way.
 * The class exposes internal mutable structures.
 */
public class CodecSpecificData {
    public static final String MF_KEY_CSD0 = "csd-0";
    public static final String MF_KEY_CSD1 = "csd-1";
    public static final String MF_KEY_CSD2 = "csd-2";

    /**
     * Never null, because the constructor rejects null; its CSD entries are read only once, in the
     * constructor.
     */
    private final MediaFormat mediaFormat;

    /**
     * A part stays null when the format lacks its key, and prepareBuffer skips null parts.
     */
    private byte[] csd0, csd1, csd2;
    private byte[] configData;

    private boolean update_flag = true;

    /**
     * Create new CSD object from a MediaFormat object.
     *
     * @param format The MediaFormat object
     */
    public CodecSpecificData(MediaFormat format) {
        this.mediaFormat = Objects.requireNonNull(format);

        if (mediaFormat.containsKey(MF_KEY_CSD0)) {
            csd0 = Utils.byteBufferToArray(mediaFormat.getByteBuffer(MF_KEY_CSD0));
        }

        if (mediaFormat.containsKey(MF_KEY_CSD1)) {
            csd1 = Utils.byteBufferToArray(mediaFormat.getByteBuffer(MF_KEY_CSD1));
        }

        if (mediaFormat.containsKey(MF_KEY_CSD2)) {
            csd2 = Utils.byteBufferToArray(mediaFormat.getByteBuffer(MF_KEY_CSD2));
        }
    }

    /**
     * Gets the mutable Codec CSD part 0 information (MediaFormat).
     *
     * @return The byte[] array containing CSD part 0 data or null.
     */
    public byte[] getCSD0Ref() {
        return csd0;
    }

    /**
     * Gets the mutable Codec CSD part 1 information (MediaFormat).
     *
     * @return The byte[] array containing CSD part 1 data or null.
     */
    public byte[] getCSD1Ref() {
        return csd1;
    }

    /**
     * Gets the mutable Codec CSD part 2 information (MediaFormat).
     *
     * @return The byte[] array containing CSD part 2 data or null.
     */
    public byte[] getCSD2Ref() {
        return csd2;
    }

    /**
     * Returns a mutable array of the codec specific data. Usually this is SPS/PPS data or equivalent.
     *
     * @return byte[] array containing the data, or null.
     */
    public byte[] getConfigDataRef() {
        return configData;
    }

    /**
     * Replaces the codec Config data with a new array. Any previous data will be discarded.
     * This is usually called when the Codec reports the data to be codec specific data.
     *
     * @param data The byte[] array containing the new codec data.
     */
    public void setConfigData(byte[] data) {
        // This leaves update_flag as it is; passing null makes prepareBuffer fall back to the CSD
        // parts.
        this.configData = data;
    }

    /**
     * Gets a mutable reference to the MediaFormat object associated with the Codec.
     *
     * @return The MediaFormat associated with the Codec.
     */
    public MediaFormat getMediaFormatRef() {
        return mediaFormat;
    }

    /**
     * Returns the update flag. This is set initially and whenever new config data is received,
     * and cleared when a buffer is prepared.
     *
     * @return boolean flag indicating if the data has been updated.
     */
    public boolean getUpdateFlag() {
        return update_flag;
    }

    /**
     * Prepare a ByteBuffer containing all known Codec Specific Data.
     * The config data is used if present, otherwise the CSD parts are concatenated.
     *
     * @return The ByteBuffer, empty if no data is available.
     */
    public ByteBuffer prepareBuffer() {
        int length = 0;

        // Example: with no configData, a 20-byte csd0, an 8-byte csd1 and no csd2 give 28; a
        // 30-byte configData gives 30 and the parts are ignored.
        if (configData != null) {
            length = configData.length;
        } else {

            if (csd0 != null)
                length = csd0.length;

            if (csd1 != null)
                length += csd1.length;

            if (csd2 != null)
                length += csd2.length;
        }

        // With no data at all the length stays 0, and an empty buffer, not null, is returned.
        ByteBuffer buffer = ByteBuffer.allocate(length);

        if (configData != null) {
            buffer.put(configData);
        } else {
            // Parts go in the order 0, 1, 2, so in the example above csd0 fills bytes 0 to 19 and
            // csd1 fills bytes 20 to 27.
            if (csd0 != null) {
                buffer.put(csd0);
            }

            if (csd1 != null) {
                buffer.put(csd1);
            }

            if (csd2 != null) {
                buffer.put(csd2);
            }
        }

        // The position is then rewound to 0 so readers see every byte written; calling through
        // Buffer keeps the call working on runtimes without ByteBuffer's covariant position
        // override.
        update_flag = false;
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Updates the codec config data from a ByteBuffer.
     * NOTE: Ignored unless bufferInfo.flags has BUFFER_FLAG_CODEC_CONFIG set.
     *
     * @param buffer The buffer obtained from Codec
     * @param info   The BufferInfo obtained from codec
     */
    public void updateFromBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        Objects.requireNonNull(buffer);
        Objects.requireNonNull(info);

        // Bail out if this is not configuration data.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            return;
        }

        // Exactly info.size bytes are copied starting at info.offset, so offset plus size must
        // stay within the buffer's limit; the caller's position is saved and restored
        // after the copy.
        byte[] config_data = new byte[info.size];

        int savedPosition = ((Buffer) buffer).position();
        ((Buffer) buffer).position(info.offset);
        buffer.get(config_data);
        ((Buffer) buffer).position(savedPosition);

        this.configData = config_data;
        // Raising the flag tells pollers that prepareBuffer must run again to pick up the new
        // data.
        this.update_flag = true;
    }
}
