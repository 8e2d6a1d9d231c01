/*
 * Decodes the primary GNSS status group, whose length varies. After the preamble come a solution
 * status byte, a satellite count, a two-byte channel byte count, that many bytes of 20-byte
 * channel records, and a 40-byte trailer. Each trailer getter finds its field by adding a fixed
 * trailer offset to getTrailerOffset, which is recomputed from the byte count on every call. The
 * constructor checks the length in two steps, first the fixed part through ApplanixGroup and then
 * the channels plus trailer, so all getters read within bounds. Channel records become
 * ChannelStatus objects only when getChannels is called.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.util.Locale;

import nl.zendefen.core.gps.applanix.enums.GNSSSolutionStatus;
import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

/**
 * Contains dilution of precision metrics, solution status, number of tracked
 * satellites, DGPS corrections status, DGPS reference ID, and satellite 
 * tracking status of the primary GNSS Receiver of an Applanix POS LV system.
 * For more information see the Binary Output Field Reference Manual by
 * Applanix.
 */
public class PrimaryGNSSStatus extends ApplanixGroup {
    
    // Part 1: fixed fields
    
    /** The offset of the solution status byte. */
    public static final int OFFSET_SOLUTION_STATUS = 26;
    
    /** The offset of the satellites tracked byte. */
    public static final int OFFSET_SATELLITES_TRACKED = OFFSET_SOLUTION_STATUS + 1;
    
    /** The offset of the channel status bytes field. */
    public static final int OFFSET_CHANNEL_STATUS_BYTES = OFFSET_SATELLITES_TRACKED + 1;
    
    /** The offset of the channel statuses. */
    public static final int OFFSET_CHANNEL_STATUS = OFFSET_CHANNEL_STATUS_BYTES + 2;
    
    // Part 2: trailer
    
    /** The offset of the HDOP field in the trailer. */
    public static final int TRAILER_OFFSET_HDOP = 0;
    /** The offset of the VDOP field in the trailer. */
    public static final int TRAILER_OFFSET_VDOP = TRAILER_OFFSET_HDOP + 4;
    /** The offset of the DGPS latency field in the trailer. */
    public static final int TRAILER_OFFSET_DGPS_LATENCY = TRAILER_OFFSET_VDOP + 4;
    /** The offset of the DGPS reference ID field in the trailer. */
    public static final int TRAILER_OFFSET_DGPS_REFERENCE_ID = TRAILER_OFFSET_DGPS_LATENCY + 4;
    /** The offset of the GPS week field in the trailer. */
    public static final int TRAILER_OFFSET_GPS_WEEK = TRAILER_OFFSET_DGPS_REFERENCE_ID + 2;
    /** The offset of the GPS-UTC offset field in the trailer. */
    public static final int TRAILER_OFFSET_GPS_UTC_OFFSET = TRAILER_OFFSET_GPS_WEEK + 4;
    /** The offset of the navigation message latency field in the trailer. */
    public static final int TRAILER_OFFSET_NAV_MESSAGE_LATENCY = TRAILER_OFFSET_GPS_UTC_OFFSET + 8;
    /** The offset of the geoidal separation field in the trailer. */
    public static final int TRAILER_OFFSET_GEOIDAL_SEPARATION = TRAILER_OFFSET_NAV_MESSAGE_LATENCY + 4;
    /** The offset of the receiver type field in the trailer. */
    public static final int TRAILER_OFFSET_RECEIVER_TYPE = TRAILER_OFFSET_GEOIDAL_SEPARATION + 4;
    /** The offset of the status flag field in the trailer. */
    public static final int TRAILER_OFFSET_STATUS = TRAILER_OFFSET_RECEIVER_TYPE + 2;
    
    /** The size of the trailer. */
    public static final int TRAILER_SIZE = (TRAILER_OFFSET_STATUS + 4);
    
    /**
     * Creates a new PrimaryGNSSStatus instance.
     *
     * @param frame The Applanix frame to decode.
     * @throws FrameParserException If the payload is too short.
     */
    public PrimaryGNSSStatus(ApplanixFrame frame) throws FrameParserException {
        // The minimum of 30 covers only the fixed part, up to and including the byte count at 28
        // and 29. It must be checked before getTrailerOffset reads that count.
        super(frame, GroupID.PrimaryGNSSStatus, OFFSET_CHANNEL_STATUS);
        
        // With a byte count of 240 the trailer starts at 30 + 240 = 270, so the payload must hold
        // at least 270 + 40 = 310 bytes.
        if (payload.length < getTrailerOffset() + TRAILER_SIZE) {
            // The reported required size includes the channel records and trailer, not just the
            // fixed part.
            throw new CorruptFrameException("ApplanixGroup",
                getTrailerOffset() + TRAILER_SIZE, payload.length);
        }
    }

    @Override
    public GroupID getGroupID() {
        return GroupID.PrimaryGNSSStatus;
    }
    
    /**
     * Returns the solution status reported by the GNSS receiver.
     * 
     * @return The status.
     */
    public GNSSSolutionStatus getSolutionStatus() {
        // The byte is read as unsigned, so values above 9, such as 200, map to Unknown rather than
        // to a negative number.
        return GNSSSolutionStatus.fromValue(Binary.readUInt8(payload[OFFSET_SOLUTION_STATUS]));
    }
    
    /**
     * Returns the number of satellites tracked by the GNSS receiver.
     * 
     * @return The number of tracked satellites.
     */
    public int getSatellitesTracked() {
        return Binary.readUInt8(payload[OFFSET_SATELLITES_TRACKED]);
    }
    
    /**
     * Returns the number of satellite tracking channels of the GNSS receiver.
     * 
     * @return The number of channels.
     */
    public int getChannelCount() {
        // Integer division drops any remainder: a byte count of 250 gives 12 channels, and the
        // last 10 bytes are never decoded.
        return Binary.readUInt16LE(payload, OFFSET_CHANNEL_STATUS_BYTES) / ChannelStatus.SIZE;
    }
    
    /**
     * Returns the satellite tracking statuses of the GNSS receiver.
     * 
     * @return The channels.
     */
    public ChannelStatus[] getChannels() {
        // Builds a new array on each call; a count of 0 gives an empty array.
        int n = getChannelCount();
        ChannelStatus[] channels = new ChannelStatus[n];
        for (int i = 0; i < n; i++) {
            // Record i starts at 30 + 20 * i. Since the constructor checked that the payload
            // covers the whole byte count, the last record stays in bounds.
            channels[i] = new ChannelStatus(payload, OFFSET_CHANNEL_STATUS + i * ChannelStatus.SIZE);
        }
        return channels;
    }
    
    /**
     * Returns the offset of the trailer, relative to the start of the payload.
     * 
     * @return The offset in bytes.
     */
    public int getTrailerOffset() {
        // Uses the raw byte count rather than getChannelCount times 20. A count of 250 therefore
        // puts the trailer at 280, even though only 240 bytes are decoded as channels.
        return Binary.readUInt16LE(payload, OFFSET_CHANNEL_STATUS_BYTES) + OFFSET_CHANNEL_STATUS;
    }

    /**
     * Returns the horizontal dilution of precision index of the GNSS receiver.
     * 
     * @return The HDOP.
     */
    public float getHDOP() {
        // Trailer layout: HDOP 0, VDOP 4, DGPS latency 8, reference ID 12, GPS week 14, GPS-UTC
        // offset 18, navigation latency 26, geoidal separation 30, receiver type 34 and status 36,
        // adding up to TRAILER_SIZE 40.
        return Binary.readFloat32(payload, getTrailerOffset() + TRAILER_OFFSET_HDOP);
    }
    
    /**
     * Returns the vertical dilution of precision index of the GNSS receiver.
     * 
     * @return The VDOP.
     */
    public float getVDOP() {
        return Binary.readFloat32(payload, getTrailerOffset() + TRAILER_OFFSET_VDOP);
    }
    
    /**
     * Returns the latency of the differential GNSS corrections.
     * 
     * @return The latency in seconds.
     */
    public float getDGPSCorrectionLatency() {
        return Binary.readFloat32(payload, getTrailerOffset() + TRAILER_OFFSET_DGPS_LATENCY);
    }
    
    /**
     * Returns the reference ID of the differential GNSS corrections.
     * 
     * @return The reference ID if differential corrections are being received
     * by the GNSS receiver, or 0 for non-differential positioning.
     */
    public int getDGPSReferenceID() {
        // Two-byte field at trailer offset 12, read unsigned, so it ranges from 0 to 65535.
        return Binary.readUInt16LE(payload, getTrailerOffset() + TRAILER_OFFSET_DGPS_REFERENCE_ID);
    }
    
    /**
     * Returns the GPS epoch week number.
     * 
     * @return The week counter.
     */
    public long getGPSWeek() {
        // Returned as a long so an unsigned 32-bit value is never negative.
        return Binary.readUInt32LE(payload, getTrailerOffset() + TRAILER_OFFSET_GPS_WEEK);
    }
    
    /**
     * Returns the GPS-UTC time offset which must be applied to all input data
     * from the GNSS receivers before Post Processed Kinematic (PPK) 
     * processing.
     * 
     * @return The offset to be added to GPS time in seconds.
     */
    public double getGPSUTCOffset() {
        // The only eight-byte field in the trailer, at trailer offsets 18 to 25.
        return Binary.readFloat64LE(payload, getTrailerOffset() + TRAILER_OFFSET_GPS_UTC_OFFSET);
    }
    
    /**
     * Returns the navigation message latency of the GNSS receiver.
     * 
     * @return The latency in seconds.
     */
    public float getNavigationMessageLatency() {
        return Binary.readFloat32(payload, getTrailerOffset() + TRAILER_OFFSET_NAV_MESSAGE_LATENCY);
    }
    
    /**
     * Returns the variation in meters between the ellipsoid height of the GNSS
     * receiver and its height from the selected vertical datum.
     * 
     * @return The ellipsoid minus datum height in meters.
     */
    public float getGeoidalSeparation() {
        return Binary.readFloat32(payload, getTrailerOffset() + TRAILER_OFFSET_GEOIDAL_SEPARATION);
    }
    
    /**
     * Returns the POS LV GNSS receiver type.
     * 
     * @return The GNSS receiver type.
     */
    public int getReceiverType() {
        // Two bytes at trailer offset 34, just before the four-byte status flags.
        return Binary.readUInt16LE(payload, getTrailerOffset() + TRAILER_OFFSET_RECEIVER_TYPE);
    }
    
    /**
     * Returns primary GNSS receiver status flags.
     * 
     * @return The status flags.
     */
    public long getStatus() {
        // Last trailer field, bytes 36 to 39; read into a long so all 32 flag bits stay
        // non-negative.
        return Binary.readUInt32LE(payload, getTrailerOffset() + TRAILER_OFFSET_STATUS);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal point a dot. Channel details and the trailer's time fields
        // are not included.
        return String.format(Locale.ROOT, "Applanix primary GNSS: " 
            + "%s, %d SVs, HDOP %.2f VDOP %.2f, DGPS ref %d, geoidal "
            + "separation %.3f m",
            getSolutionStatus().name(), getSatellitesTracked(), getHDOP(),
            getVDOP(), getDGPSReferenceID(), getGeoidalSeparation());
    }

    /**
     * Represents the status of a single satellite-tracking channel of a POS LV
     * device.
     */
    public static class ChannelStatus {
        /** The channel PRN. */
        public final int prn;
        /** The tracking status of the channel. */
        public final int trackingStatus;
        /** The satellite's estimated azimuth. */
        public final float azimuth;
        /** The satellite's estimated elevation. */
        public final float elevation;
        /** The signal to noise ratio of the L1 observation. */
        public final float snrL1;
        /** The signal to noise ratio of the L2 observation. */
        public final float snrL2;
        
        /** The size of a tracking channel status structure. */
        public static final int SIZE = 20;
        
        /**
         * Package-private, so records are built only inside this package, here by getChannels. The
         * caller must ensure that offset + 20 lies within source.
         */
        ChannelStatus(byte[] source, int offset) {
            // Layout of one 20-byte record: PRN at 0 and tracking status at 2, then four floats at
            // 4, 8, 12 and 16 for azimuth, elevation and the two SNRs.
            this.prn = Binary.readUInt16LE(source, offset);
            this.trackingStatus = Binary.readUInt16LE(source, offset + 2);
            this.azimuth = Binary.readFloat32(source, offset + 4);
            this.elevation = Binary.readFloat32(source, offset + 8);
            this.snrL1 = Binary.readFloat32(source, offset + 12);
            this.snrL2 = Binary.readFloat32(source, offset + 16);
        }
        
        @Override
        public String toString() {
            // Locale.ROOT keeps the one-decimal values formatted with a dot.
            return String.format(Locale.ROOT, "PRN %d: status %d, az %.1f el %.1f,"
                + " SNR L1 %.1f L2 %.1f", prn, trackingStatus, azimuth,
                elevation, snrL1, snrL2);
        }
    }
}
