/*
 * Base class for decoded POS LV group records. Its constructor checks that the frame is a group
 * with the expected ID and a long enough payload. It then decodes the shared 26-byte preamble: two
 * timestamps, a distance tag, a packed time-type byte and a distance-type byte. Subclasses pass
 * their own ID and minimum size, then read their fields from the protected payload at offsets
 * starting at PREAMBLE_SIZE.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.util.Objects;

import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.gps.applanix.enums.TimeType;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

/**
 * Represents a group record sent by Applanix.
 */
public abstract class ApplanixGroup {
    /**
     * Preamble values are decoded once in the constructor and do not change afterwards.
     */
    private final double time1;
    private final double time2;
    private final double distanceTag;
    /**
     * The low nibble types time1 and the high nibble types time2; TimeType decodes them on demand.
     */
    private final byte timeTypes;
    private final byte distanceType;
    
    /** The offset of the "time1" field in the Applanix payloads. */
    public static final int OFFSET_TIME1 = 0;
    /** The offset of the "time2" field in the Applanix payloads. */
    public static final int OFFSET_TIME2 = 8;
    /** The offset of the "distance tag" field in the Applanix payloads. */
    public static final int OFFSET_DISTANCE_TAG = 16;
    
    /** The offset of the "time types" field in the Applanix payloads. */
    public static final int OFFSET_TIME_TYPES = 24;
    /** The offset of the "distance type" field in the Applanix payloads. */
    public static final int OFFSET_DISTANCE_TYPE = 25;
    
    /** The size of the preamble fields in the Applanix payloads. */
    public static final int PREAMBLE_SIZE = 26;
    
    /** The raw payload. */
    protected final byte[] payload;
    
    /**
     * Creates a new ApplanixGroup instance from the payload.
     * 
     * @param frame The Applanix frame to decode.
     * @param id The expected group ID.
     * @param totalPayloadSize The minimum total payload size (including group
     * preamble fields such as time).
     * @throws FrameParserException If the payload is too short.
     */
    protected ApplanixGroup(ApplanixFrame frame, GroupID id, int totalPayloadSize) throws FrameParserException {
        // A null frame fails here with NullPointerException before any field is touched.
        Objects.requireNonNull(frame);
        
        // A wrong frame kind or ID is treated as a caller error and raises
        // IllegalArgumentException, not a parser exception.
        if (!frame.isGroup() || frame.getId() != id.value) {
            throw new IllegalArgumentException("Cannot decode a " +
                id.name() + " group from frame with id " + frame.getId() + "!");
        }
        
        // Subclass getters read from this array after construction, so its contents fix what they
        // return.
        this.payload = frame.getPayload();
        
        // Subclasses must pass a size of at least PREAMBLE_SIZE (26), or the preamble reads below
        // could run past a short payload. The three subclasses here pass 128, 74 and 30.
        if (payload.length < totalPayloadSize) {
            throw new CorruptFrameException("ApplanixGroup", totalPayloadSize,
                payload.length);
        }
        
        // Bytes 0-7, 8-15 and 16-23 hold the three little-endian doubles.
        this.time1 = Binary.readFloat64LE(payload, OFFSET_TIME1);
        this.time2 = Binary.readFloat64LE(payload, OFFSET_TIME2);
        this.distanceTag = Binary.readFloat64LE(payload, OFFSET_DISTANCE_TAG);
        // Bytes 24 and 25 close the preamble, which is why PREAMBLE_SIZE is 26.
        this.timeTypes = payload[OFFSET_TIME_TYPES];
        this.distanceType = payload[OFFSET_DISTANCE_TYPE];
    }
    
    /**
     * Returns the group ID number corresponding with the group.
     * 
     * @return The GroupID.
     */
    public abstract GroupID getGroupID();

    /**
     * Returns the first time value of the group.
     * 
     * @return The value. Use {@link #getTime1Type()} to determine the type.
     */
    public double getTime1() {
        return time1;
    }

    /**
     * Returns the second time value of the group.
     * 
     * @return The value. Use {@link #getTime2Type()} to determine the type.
     */
    public double getTime2() {
        return time2;
    }
    
    /**
     * Returns the type of the first time value.
     * 
     * @return The type.
     */
    public TimeType getTime1Type() {
        // Decodes the low nibble of the stored time-types byte on each call.
        return TimeType.time1FromByte(timeTypes);
    }
    
    /**
     * Returns the type of the second time value.
     * 
     * @return The type.
     */
    public TimeType getTime2Type() {
        // Uses the high nibble of the same byte.
        return TimeType.time2FromByte(timeTypes);
    }
    
    /**
     * Returns the distance tag of the group.
     * 
     * @return The distance tag value. Use {@link #getDistanceType()} to
     * determine the type.
     */
    public double getDistanceTag() {
        return distanceTag;
    }
    
    /**
     * Returns the type of the distance tag field.
     * 
     * @return The type indicator byte.
     */
    public byte getDistanceType() {
        // Returned raw; no enum decodes it.
        return distanceType;
    }
}
