/*
 * Decodes a UBX-NAV-SIG payload: a fixed 8-byte header holding time of week, version and a signal
 * count, followed by that many 16-byte signal blocks. The constructor checks once that the payload
 * is long enough for the count it declares, so later reads need no length checks. SignalInfo wraps
 * the shared payload array at a block offset and decodes each field again on every getter call.
 * Those getters turn raw bytes into the nested enums, which throw IllegalArgumentException on
 * codes they do not list. The frame-level methods build fresh SignalInfo wrappers through
 * getSignals and aggregate their correction sources and flag bits.
 */
package nl.zendefen.core.gps.ubx.protocol.nav;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.gps.ubx.protocol.WellKnownSatellite;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.utils.Binary;

/**
 * UBX protocol frame representation for the UBX-NAV-SIG message.
 *
 */
public class NavSig extends UBXFrame {

    /**
     * The UBX message identifier for this message type.
     */
    public static final short MESSAGE_ID = 0x43;

    /**
     * The UBX message for this message type, prefixed with the class identifier.
     */
    public static final String MESSAGE_NAME = "UBX-NAVSIG";

    /**
     * The offset of the "time of week" unsigned integer (in milliseconds)
     * Data length: 4 bytes
     */
    public static final int FIELDOFFSET_TIME_OF_WEEK = 0x00;

    /**
     * The offset of the 8-bit unsigned integer version of the message.
     * Please note that this class only supports version "0"!
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_VERSION = 0x04;

    /**
     * The offset of the 8-bit unsigned integer value of the number of signal data blocks in this frame.
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_NUM_SIGNALS = 0x05;

    /**
     * The offset of the reserved field.
     * Data length: 2 bytes
     */
    public static final int FIELDOFFSET_RESERVED1 = 0x06;

    /**
     * The offset of the start of the blocks of signal information data.
     */
    public static final int BLOCKOFFSET_SIGNALS = 0x08;

    /**
     * Minimum length (in bytes) of the payload, this does not allow for filling
     * of additional data blocks (signal info data blocks are 16 bytes each)
     */
    public static final int MINIMUM_LENGTH = 8;


    /**
     * Correction source response as set in SignalInfo#getCorrectionSource
     */
    public enum CorrectionSource {
        /**
         * Each constant carries the raw code of the correction source byte; fromByte maps back by
         * matching this value, not by ordinal position.
         */
        NoCorrection((short) 0),
        SBAS((short) 1),
        BeiDou((short) 2),
        RTCM2((short) 3),
        RTCM3_OSR((short) 4),
        RTCM3_SSR((short) 5),
        QZSS_SLAS((short) 6),
        SPARTN((short) 7),
        CBAS((short) 8);
        /**
         * Compared in fromByte against the value Binary.readUInt8 produces from the block's
         * correction source byte.
         */
        public final short value;
        CorrectionSource(short val) { value = val; }
        /**
         * Linear scan over all constants; a code with no constant, such as 9, raises
         * IllegalArgumentException, which propagates out of SignalInfo#getCorrectionSource and
         * every aggregate that calls it.
         */
        public static CorrectionSource fromByte(short value) {
            for (CorrectionSource cs : CorrectionSource.values()) {
                if (cs.value == value) return cs;
            }
            throw new IllegalArgumentException("Illegal CorrectionSource!");
        }
        /**
         * Groups the three RTCM-based sources: RTCM2, RTCM3_OSR and RTCM3_SSR answer true, and
         * every other source, including SPARTN and CBAS, answers false.
         */
        public boolean isRTCM() {
            switch(this) {
                case RTCM2:
                case RTCM3_OSR:
                case RTCM3_SSR:
                    return true;
                default:
                    return false;
            }
        }
    }



    /**
     * Class representing the 16 byte data blocks for signal information
     */
    public static class SignalInfo {
        /**
         * The fixed size of a Signal Information data block, in bytes.
         */
        public static final int PAYLOAD_SIZE = 16;

        /**
         * The offset of the identifier for the GNSS to which the signal belongs.
         * Data length: 1 byte
         */
        public static final int FIELDOFFSET_GNSS_ID = 0x00;

        /**
         * The offset of the identifier for the satellite (within the GNSS) to which the signal belongs.
         * Data length: 1 byte
         */
        public static final int FIELDOFFSET_SATELLITE_IDENTIFIER = 0x01;

        /**
         * The offset of the identifier for the signal type for the satellite from which the signal was received (see also the WellKnownSatellite class).
         * Data length: 1 byte
         */
        public static final int FIELDOFFSET_SIGNAL_IDENTIFIER = 0x02;

        /**
         * The offset of the identifier for the slot number, relevant only for GLONASS. Defaults to 255 if not available.
         * Data length: 1 byte
         */
        public static final int FIELDOFFSET_GLONASS_FREQ_ID = 0x03;

        /**
         * The offset of the range residual in meters, which is calculated in the receiver position using the pseudorange observation and the satellite position.
         * Data length: 2 bytes
         */
        public static final int FIELDOFFSET_PSEUDORANGE_RESIDUAL = 0x04;

        /**
         * The offset of the carrier to noise density ratio.
         * Data length: 1 byte
         */
        public static final int FIELDOFFSET_CARRIER_TO_NOISE_RATION = 0x06;

        /**
         * The offset of the indicator of the quality of the satellite signal.
         * Data length: 1 byte
         */
        public static final int FIELDOFFSET_QUALITY_INDICATOR = 0x07;

        /**
         * The offset of the indicator for the type of correction that is applied in this observation, IF SBAS CORRECTIONS ARE DISABLED IN THE UBX-CFG-SBAS SETTINGS, THIS VALUE WILL BE 0 (NoCorrection)!
         * Data length: 1 byte
         */
        public static final int FIELDOFFSET_CORRECTION_SOURCE = 0x08;

        /**
         * The offset of the indicator for the ionospheric correction type applied in this observation.
         * Data length: 1 byte (only the first 4 bits are in use)
         */
        public static final int FIELDOFFSET_IONOSPHERIC_MODEL = 0x09;

        /**
         * The offset of the bitmask of UBX-NAV-SIG signal flags. Please check the bit masks documented for BITOFFSET_SIGFLAGS_* constants.
         * Data length: 2 bytes
         */
        public static final int FIELDOFFSET_SIGNAL_FLAGS = 0x0A;

        /**
         * The offset of reserved data
         * Data length: 4 bytes
         */
        public static final int FIELDOFFSET_RESERVED = 0x0C;

        /**
         * The bit depth of the bitfield indicating the signal health of the decoded GNSS signal (stored in the first two bits).
         * Use the bitdepth to acquire all the values (bytes stores as little-endian).
         * Please keep in mind that the value of 0 (Unknown) indicates that the underlying system is not capable of deriving this flag.
         */
        public static final int BITDEPTH_SIGFLAGS_HEALTH = 2;

        /**
         * The bitoffset of the bitfield indicating the signal health of the decoded GNSS signal.
         */
        public static final int BITOFFSET_SIGFLAGS_HEALTH = 0;

        /**
         * The bitoffset of a boolean indicating whether or not code-phase smoothing is performed and if it affects the pseudo-range.
         */
        public static final int BITOFFSET_SIGFLAGS_PSEUDORANGE_SMOOTHED = 2;

        /**
         * The bitoffset of a boolean indicating whether the pseudo-range was used in the autonomous navigation solution.
         */
        public static final int BITOFFSET_SIGFLAGS_PSEUDORANGE_USED = 3;

        /**
         * The bitoffset of a boolean indicating whether the carrier range was used in the navigation fix (real-time kinematics).
         */
        public static final int BITOFFSET_SIGFLAGS_CARRIER_RANGE_USED = 4;

        /**
         * The bitoffset of a boolean indicating whether the Doppler measurement was used in the autonomous navigation solution.
         */
        public static final int BITOFFSET_SIGFLAGS_RANGE_RATE_USED = 5;

        /**
         * The bitoffset of a boolean indicating whether pseudo-range corrections were used.
         */
        public static final int BITOFFSET_SIGFLAGS_PSEUDORANGE_CORRECTIONS_USED = 6;

        /**
         * The bitoffset of a boolean indicating whether carrier range corrections were used.
         */
        public static final int BITOFFSET_SIGFLAGS_CARRIER_RANGE_CORRECTIONS_USED = 7;

        /**
         * The bitoffset of a boolean indicating whether range rate corrections were used.
         */
        public static final int BITOFFSET_SIGFLAGS_RANGE_RATE_CORRECTIONS_USED = 8;


        /**
         * Underlying data-array this class is a wrapper around.
         *
         * To avoid reducing speed due to redundant checks,
         * all data-access calls will result in an index-out-of-bounds exception
         * if the data-array contains less data than expected!
         */
        private final byte[] data;

        /**
         * Offset in the data-array this class is a wrapper around.
         */
        private final int offset;


        /**
         * Constructs a new signal information block from the provided data.
         * @param data The data-list from which the block info is parsed.
         * @param offset The offset (from the start of the data-list) to which the block is located
         * @throws IncompleteFrameException Thrown when there is not enough data available to start
         *                                  parsing the signal information block.
         */
        public SignalInfo(byte[] data, int offset) throws IncompleteFrameException  {
            // Keeps a reference to the caller's array rather than a copy, so every SignalInfo
            // created by getSignal reads the frame's payload directly; a null array fails here
            // with NullPointerException.
            this.data = Objects.requireNonNull(data);
            // Only the space from offset to the end of the array is checked. For example, a
            // 40-byte array accepts offset 24 (16 bytes left) but rejects offset 32 (8 bytes
            // left). The getters later index from offset without further checks.
            if (this.data.length - offset < PAYLOAD_SIZE) {
                throw new IncompleteFrameException("UBX-NAVSIG-SIGNALBLOCK", data.length - offset, PAYLOAD_SIZE);
            }
            // The offset is assigned only after the length check passes, so no instance exists
            // whose block runs past the end of the array.
            this.offset = offset;
        }

        /**
         * The identifier for the GNSS to which the signal belongs.
         */
        public short getGNSSId() { return Binary.readUInt8(data[offset + FIELDOFFSET_GNSS_ID]); }

        /**
         * The identifier for the satellite (within the GNSS) to which the signal belongs.
         */
        public short getSatelliteId() { return Binary.readUInt8(data[offset + FIELDOFFSET_SATELLITE_IDENTIFIER]); }

        /**
         * The identifier for the signal type for the satellite from which the signal was received (see also the WellKnownSatellite class)
         */
        public short getSignalId() { return Binary.readUInt8(data[offset + FIELDOFFSET_SIGNAL_IDENTIFIER]); }

        /**
         * Returns the well known satellite data belonging to this signal info object.
         */
        public WellKnownSatellite findSatellite() {
            // The lookup key is the GNSS id plus the signal id; the satellite id is not part of
            // it, so the same signal type on different satellites resolves to the same entry.
            // toString treats a null result as unknown.
            return WellKnownSatellite.findSatelliteByUbxId(getGNSSId(), getSignalId());
        }

        /**
         * For GLONASS, this is the identifier for the slot frequency given by
         * &lt;slot frequency&gt; + 8.
         *
         * Defaults to 255 if not available.
         */
        public short getGLONASSFrequencySlot() { return Binary.readUInt8(data[offset + FIELDOFFSET_GLONASS_FREQ_ID]); }

        /**
         * (m) The range residual in meters, which is calculated in the receiver position
         * using the pseudorange observation and the satellite position.
         */
        public int getPseudoRangeResidualMeters() { return Binary.readInt16LE(data, offset + FIELDOFFSET_PSEUDORANGE_RESIDUAL); }

        /**
         * The carrier to noise density ratio.
         */
        public short getCarrierToNoiseDensityRatioDBHZ() { return Binary.readUInt8(data[offset + FIELDOFFSET_CARRIER_TO_NOISE_RATION]); }

        /**
         * The indicator of the quality of the satellite signal.
         */
        public SignalQualityIndicator getQualityIndicator() { return SignalQualityIndicator.fromByte(Binary.readUInt8(data[offset + FIELDOFFSET_QUALITY_INDICATOR])); }

        /**
         * The indicator for the type of correction that is applied in this observation,
         * IF SBAS CORRECTIONS ARE DISABLED IN THE UBX-CFG-SBAS SETTINGS,
         * THIS VALUE WILL BE 0 (NoCorrection)!
         */
        public CorrectionSource getCorrectionSource() { return CorrectionSource.fromByte(Binary.readUInt8(data[offset + FIELDOFFSET_CORRECTION_SOURCE])); }

        /**
         * The indicator for the ionospheric correction type applied in this observation.
         */
        public IonosphericModel getIonosphericModel() { return IonosphericModel.fromByte(Binary.readUInt8(data[offset + FIELDOFFSET_IONOSPHERIC_MODEL])); }

        /**
         * The bitmask of UBX-NAV-SIG signal flags. Please check the bit masks
         * documented for BITOFFSET_SIGFLAGS_* constants.
         */
        public int getSignalFlags() { return Binary.readUInt16LE(data, offset + FIELDOFFSET_SIGNAL_FLAGS); }

        /**
         * The signal health flag extracted from getSignalFlags.
         */
        public SignalHealth getSignalHealth() {  return SignalHealth.fromByte((byte) ((getSignalFlags() >> BITOFFSET_SIGFLAGS_HEALTH) & ((1<<BITDEPTH_SIGFLAGS_HEALTH)-1))); }

        /**
         * Flag specifying if the data for this signal was code-phase smoothed.
         */
        public boolean getPseudoRangeSmoothedFlag() { return ((getSignalFlags() >> BITOFFSET_SIGFLAGS_PSEUDORANGE_SMOOTHED) & 1) != 0; }

        /**
         * Boolean indicating whether the pseudo-range was used in the autonomous navigation solution.
         */
        public boolean getPseudoRangeUsedFlag() { return ((getSignalFlags() >> BITOFFSET_SIGFLAGS_PSEUDORANGE_USED) & 1) != 0; }

        /**
         * Boolean indicating whether the carrier range was used in the navigation fix (real-time kinematics).
         */
        public boolean getCarrierRangeUsedFlag() { return ((getSignalFlags() >> BITOFFSET_SIGFLAGS_CARRIER_RANGE_USED) & 1) != 0; }

        /**
         * Boolean indicating whether the Doppler measurement was used in the autonomous navigation solution.
         */
        public boolean getRangeRateUsedFlag() { return ((getSignalFlags() >> BITOFFSET_SIGFLAGS_RANGE_RATE_USED) & 1) != 0; }

        /**
         * Boolean indicating whether pseudo-range corrections were used.
         */
        public boolean getPseudoRangeCorrectionsUsedFlag() { return ((getSignalFlags() >> BITOFFSET_SIGFLAGS_PSEUDORANGE_CORRECTIONS_USED) & 1) != 0; }

        /**
         * Boolean indicating whether carrier range corrections were used.
         */
        public boolean getCarrierRangeCorrectionsUsedFlag() { return ((getSignalFlags() >> BITOFFSET_SIGFLAGS_CARRIER_RANGE_CORRECTIONS_USED) & 1) != 0; }

        /**
         * Boolean indicating whether range rate corrections were used.
         */
        public boolean getRangeRateCorrectionsUsedFlag() { return ((getSignalFlags() >> BITOFFSET_SIGFLAGS_RANGE_RATE_CORRECTIONS_USED) & 1) != 0; }

        /**
         * Every getter decodes on call, and the enum getters throw on unlisted codes, so this
         * method can throw IllegalArgumentException; NavSig#toString catches that for each signal.
         */
        @Override
        public String toString() {
            StringBuilder _sb = new StringBuilder();
            WellKnownSatellite _satellite = findSatellite();
            // A null lookup result is printed as <unknown> instead of dereferencing its name
            // field.
            _sb.append((_satellite == null) ? "<unknown>" : _satellite.name);
            _sb.append(", pseudorange=" + Integer.toString(getPseudoRangeResidualMeters()));
            _sb.append(", cndr=" + Short.toString(getCarrierToNoiseDensityRatioDBHZ()));
            _sb.append(", quality=" + getQualityIndicator().toString());
            // The correction source, quality and ionospheric values are decoded through fromByte
            // here, so any one unlisted code aborts the whole string.
            _sb.append(", corsrc=" + getCorrectionSource().toString());
            _sb.append(", iono=" + getIonosphericModel().toString());
            // Flags are printed as the raw decimal 16-bit value; for example, 0x0019 prints as 25.
            _sb.append(", flags=" + Integer.toString(getSignalFlags()));
            return _sb.toString();
        }
    }

    /**
     * Response as set in SignalInfo#getSignalHealth
     */
    public enum SignalHealth {
        /**
         * fromByte receives the two low bits of the signal flags, masked with (1<<2)-1 = 3. For
         * example, flags 0x000A give 0b10 = 2, Unhealthy. Flags with both low bits set give 3,
         * which has no constant and makes fromByte throw.
         */
        Unknown((byte) 0),
        Healthy((byte) 1),
        Unhealthy((byte) 2);

        public final byte value;
        SignalHealth(byte val) { value = val; }
        /**
         * Matching is on value, so the byte cast in getSignalHealth must leave the masked 0..3
         * result unchanged, which it does.
         */
        public static SignalHealth fromByte(byte value) {
            for (SignalHealth sh : SignalHealth.values()) {
                if (sh.value == value) return sh;
            }
            throw new IllegalArgumentException("Illegal signal health value!");
        }
    }

    /**
     * Ionospheric Model response as set in SignalInfo#getIonosphericModel
     */
    public enum IonosphericModel {
        /**
         * The codes are not contiguous: 4 through 7 have no constant, so a model byte in that
         * range makes fromByte throw rather than fall back to NoModel.
         */
        NoModel((short) 0),
        KlobucharGPS((short) 1),
        SBAS((short) 2),
        KlobucharBeiDou((short) 3),
        IonoDelay((short) 8);

        public final short value;
        IonosphericModel(short val) { value = val; }
        public static IonosphericModel fromByte(short value) {
            for (IonosphericModel im : IonosphericModel.values()) {
                if (im.value == value) return im;
            }
            throw new IllegalArgumentException("Illegal ionospheric model!");
        }
    }

    /**
     * Signal quality response as set in SignalInfo#getQualityIndicator
     */
    public enum SignalQualityIndicator {
        /**
         * Codes 0 to 7 each have a constant; the three CodeCarrierLocked constants differ only by
         * their raw value 5, 6 or 7.
         */
        NoSignal((short) 0),
        SearchingSignal((short) 1),
        SignalAcquired((short) 2),
        SignalDetectedUnusable((short) 3),
        CodeLockedTimeSynced((short) 4),
        CodeCarrierLockedTimeSynced1((short) 5),
        CodeCarrierLockedTimeSynced2((short) 6),
        CodeCarrierLockedTimeSynced3((short) 7);

        public final short value;
        SignalQualityIndicator(short v) { value = v; }
        public static SignalQualityIndicator fromByte(short value) {
            for(SignalQualityIndicator sqr : SignalQualityIndicator.values()) {
                if(sqr.value == value) return sqr;
            }
            throw new IllegalArgumentException("Illegal Signal Quality Indicator");
        }
    }




    /**
     * Constructs a new NavSig message from the provided data.
     * @param data The data-list from which the frame is parsed.
     * @param offset The offset (from the start of the data-list) to which the frame is located
     * @throws FrameParserException Thrown when there is not enough data available to
     *                                  parse the frame and its signal information blocks.
     */
    public NavSig(byte[] data, int offset) throws FrameParserException {
        // Both length checks read the inherited ubx_payload after the superclass constructor has
        // run.
        super(data, offset);
        // The 8-byte header check must come first, because getSignalCount reads payload byte 5,
        // which would be out of range on a shorter payload.
        if (ubx_payload.length < MINIMUM_LENGTH) {
            throw new IncompleteFrameException(MESSAGE_NAME, ubx_payload.length, MINIMUM_LENGTH);
        }
        // The required length grows by 16 per declared block. For example, a count of 3 needs 8 +
        // 3*16 = 56 bytes, so a 50-byte payload is rejected. Longer payloads are accepted and the
        // extra bytes are ignored.
        int expectedLength = MINIMUM_LENGTH + (SignalInfo.PAYLOAD_SIZE * getSignalCount());
        if (ubx_payload.length < expectedLength) {
            throw new IncompleteFrameException(MESSAGE_NAME, ubx_payload.length, expectedLength);
        }
    }

    /**
     * (ms) The time of week of the measurements represented in this UBX-NAV-SIG message.
     */
    public long getTimeOfWeekMillis() { return Binary.readUInt32LE(ubx_payload, FIELDOFFSET_TIME_OF_WEEK); }

    /**
     * The version of this UBX frame, please note that this class will produce corrupt data for all other
     * versions than 0 (zero).
     */
    public short getVersion() { return Binary.readUInt8(ubx_payload[FIELDOFFSET_VERSION]); }

    /**
     * Amount of data blocks with signal info that can be retrieved.
     */
    public short getSignalCount() { return Binary.readUInt8(ubx_payload[FIELDOFFSET_NUM_SIGNALS]); }

    /**
     * Returns the requested signal information block.<br>
     * please note that the signal indexing always starts at zero, so zero is the
     * first signal block, and the last block is #getSignalCount()-1.<br>
     * <br>
     * An IndexOutOfBounds exception will be thrown for any invalid signal index.<br>
     * @param index The signal index you require from the range [0;getSignalCount())
     */
    public SignalInfo getSignal(short index) {
        // Only the upper bound is tested against the declared count. Because the constructor
        // already proved there is room for that many blocks, any index from 0 to count-1 addresses
        // a complete block.
        if (index >= getSignalCount()) {
            throw new IndexOutOfBoundsException("NavSig signal index out of range!");
        }
        try {
            // Block i starts at 8 + i*16; for example, index 2 starts at byte 40 and spans bytes
            // 40 to 55. The short index is promoted to int before multiplying. The checked
            // IncompleteFrameException is wrapped in RuntimeException, so this method needs no
            // throws clause.
            return new SignalInfo(ubx_payload, BLOCKOFFSET_SIGNALS + (index * SignalInfo.PAYLOAD_SIZE));
        } catch (IncompleteFrameException e) {
            // Overflow exception, should typically not be possible.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns all available, and parsable, signals as an array of SignalInfo instances.
     */
    public SignalInfo[] getSignals() {
        // Builds a new array of new wrappers on each call. All of them share this frame's payload,
        // and nothing is cached between calls; a count of 0 yields an empty array.
        short _sigs = getSignalCount();
        SignalInfo[] _out = new SignalInfo[_sigs];
        for (int i=0; i<_sigs; ++i) {
            // Delegating to getSignal reuses its bounds check; the cast back to short is lossless
            // because i stays below the short count.
            _out[i] = getSignal((short) i);
        }
        return _out;
    }

    /**
     * Returns a map presenting the correction data types found in this
     * frame, and the number of times the correction was found.
     *
     * Empty if no signals are found!
     */
    public Map<CorrectionSource, Integer> getCorrectionSourceCounts() {
        // Adds one per signal. For example, blocks with SBAS, SBAS and NoCorrection give {SBAS=2,
        // NoCorrection=1}. A signal whose correction byte is unlisted throws
        // IllegalArgumentException, and no partial map is returned.
        HashMap<CorrectionSource, Integer> _out = new HashMap<>();
        for (SignalInfo _s : getSignals()) {
            CorrectionSource _cs = _s.getCorrectionSource();
            Integer _count = _out.getOrDefault(_cs, 0);
            _out.put(_cs, _count+1);
        }
        return _out;
    }

    /**
     * Returns the most commonly used correction type by the signals in this frame.
     *
     * !! Please remember that this may return null if no signals or corrections are found!
     *
     * @param includeUncorrected Flag that indicates that "No Correction" data should be included in the results.
     */
    public Map.Entry<CorrectionSource, Integer> getMostUsedCorrectionType(boolean includeUncorrected) {
        // Entries come from the HashMap built by getCorrectionSourceCounts, and only a strictly
        // larger count replaces the current maximum. So when two sources tie, the winner is
        // whichever the map iterates first.
        Map<CorrectionSource, Integer> _occurrences = getCorrectionSourceCounts();
        Map.Entry<CorrectionSource, Integer> _maxEntry = null;
        for (Map.Entry<CorrectionSource, Integer> _entry : _occurrences.entrySet()) {
            CorrectionSource _cs = _entry.getKey();
            int _count = _entry.getValue();
            // With includeUncorrected false, NoCorrection is skipped. For example,
            // {NoCorrection=5, SBAS=2} returns SBAS=2, and a frame whose signals are all
            // uncorrected returns null.
            if (!includeUncorrected && _cs == CorrectionSource.NoCorrection)
                continue;
            if (_maxEntry == null || _entry.getValue() > _maxEntry.getValue()) {
                _maxEntry = _entry;
            }
        }
        // Null when there are no signals or every entry was skipped; otherwise a live entry of the
        // freshly built map.
        return _maxEntry;
    }

    /**
     * Counts how many signals are used in the autonomous-mode pseudorange calculations.
     */
    public int countPseudoRangeUsages() {
        // Each count method rebuilds the signal array through getSignals and tests one flag bit
        // per block. Here that is bit 3, so flags 0x0008 count and 0x0007 do not.
        int _count = 0;
        for (SignalInfo _s : getSignals()) {
            if (_s.getPseudoRangeUsedFlag()) _count++;
        }
        return _count;
    }

    /**
     * Counts how many signals have pseudorange corrections applied.
     */
    public int countPseudoRangeCorrections() {
        // Tests bit 6, so flags 0x0040 count here.
        int _count = 0;
        for (SignalInfo _s : getSignals()) {
            if (_s.getPseudoRangeCorrectionsUsedFlag()) _count++;
        }
        return _count;
    }

    /**
     * Counts how many signals are used in the real-time kinematics carrier range calculations.
     */
    public int countCarrierRangeUsages() {
        // Tests bit 4, so flags 0x0010 count here.
        int _count = 0;
        for (SignalInfo _s : getSignals()) {
            if (_s.getCarrierRangeUsedFlag()) _count++;
        }
        return _count;
    }

    /**
     * Counts how many signals have carrier range corrections applied.
     */
    public int countCarrierRangeCorrections() {
        // Tests bit 7, the top bit of the low flag byte, so flags 0x0080 count here.
        int _count = 0;
        for (SignalInfo _s : getSignals()) {
            if (_s.getCarrierRangeCorrectionsUsedFlag()) _count++;
        }
        return _count;
    }

    /**
     * Counts how many signals are used in the autonomous-mode pseudorange rate calculations.
     */
    public int countRangeRateUsages() {
        // Tests bit 5, so flags 0x0020 count here.
        int _count = 0;
        for (SignalInfo _s : getSignals()) {
            if (_s.getRangeRateUsedFlag()) _count++;
        }
        return _count;
    }

    /**
     * Counts how many signals have range rate corrections applied.
     */
    public int countRangeRateCorrections() {
        // Bit 8 lies in the higher byte of the little-endian flags field, so flags 0x0100 count
        // here while 0x00FF do not.
        int _count = 0;
        for (SignalInfo _s : getSignals()) {
            if (_s.getRangeRateCorrectionsUsedFlag()) _count++;
        }
        return _count;
    }

    /**
     * Header fields are printed without a guard, while the signal list is wrapped twice. The outer
     * catch covers failures from getSignals itself, and the inner one lets a single undecodable
     * block print as <decoding error> while the remaining blocks still appear.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UBX NAV-SIG message of version " + Short.toString(getVersion()) + " and length " + Integer.toString(getFrameLengthBytes()) + ":\n");
        sb.append("Time of week (millis): " + Long.toString(getTimeOfWeekMillis()) + "\n");
        sb.append("Signal count: " + Short.toString(getSignalCount()));
        try {
            for (SignalInfo _signal : getSignals()) {
                try {
                    sb.append("\n  - " + _signal.toString());
                } catch (Exception ex) {
                    sb.append("\n  - <decoding error>");
                }
            }
        } catch (Exception ex) {
            sb.append("\n<decoding error>");
        }
        return sb.toString();
    }
}
