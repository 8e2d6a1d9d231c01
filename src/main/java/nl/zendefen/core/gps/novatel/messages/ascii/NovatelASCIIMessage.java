/*
 * Holds one non-abbreviated NovAtel ASCII log: a ten-field header kept as typed values, the data
 * fields kept as raw strings, an optional eight-character checksum and three creation timestamps.
 * parse splits a '#'-framed sentence at the first ';' and the last '*', builds a base message from
 * the two comma-split parts, then passes it to a matching subclass, whose copy constructor reuses
 * the same data array. Subclasses read fields by index through getField and may change them
 * through setField, which clears the cached checksum. toString rebuilds the sentence from the
 * typed header and the current data array.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.gps.novatel.bitfields.ReceiverStatus;
import nl.zendefen.core.gps.novatel.enums.TimeStatus;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.timing.UtcTime;
import nl.zendefen.core.timing.clocks.BootTime;
import nl.zendefen.core.utils.Hex;

public class NovatelASCIIMessage {
    //<editor-fold desc="Static Constants">
    public static final char TAG_START_ASCIIHEADER = '#', TAG_START_DATA = ';', TAG_START_CHECKSUM = '*';
    public static final char DELIMITER = ',';

    /**
     * Positions within the comma-split header. The header constructor requires exactly
     * FIELDCOUNT_ASCIIHDR entries, and toString writes them back in this same order.
     */
    public static final int OFFSET_ASCIIHDR_SENTENCE = 0;
    public static final int OFFSET_ASCIIHDR_PORT = 1;
    public static final int OFFSET_ASCIIHDR_SEQUENCENUM = 2;
    public static final int OFFSET_ASCIIHDR_IDLE_TIME_PERC = 3;
    public static final int OFFSET_ASCIIHDR_TIME_STATUS = 4;
    public static final int OFFSET_ASCIIHDR_WEEK = 5;
    public static final int OFFSET_ASCIIHDR_WEEK_SECONDS = 6;
    public static final int OFFSET_ASCIIHDR_RECEIVER_STATUS = 7;
    public static final int OFFSET_ASCIIHDR_RESERVED = 8;
    public static final int OFFSET_ASCIIHDR_RECEIVER_SW_VER = 9;
    public static final int FIELDCOUNT_ASCIIHDR = 10;


    //</editor-fold>

    @NotNull
    private final String sentence;
    @NotNull
    private final String port;
    private final long sequence;
    private final float idle_time;
    @NotNull
    private final TimeStatus time_status;
    private final long week;
    private final double week_seconds;
    /**
     * Both status fields are stored as the integers decoded from their hexadecimal header text,
     * and toString writes them back with Hex.intToHex.
     */
    private final int receiver_status;
    private final int reserved;
    private final int receiver_sw_version;
    @NotNull
    private String[] parts;

    /**
     * Each constructor stamps these three clocks itself, so a copy gets its own, later creation
     * time rather than the time of its source.
     */
    private final long creation_time_unix_millis;
    private final long creation_time_arbitrary_nanos;
    private final long creation_time_since_boot_nanos;

    /**
     * The checksum as received or supplied at creation; it is cleared whenever a data field is changed.
     */
    private String checksum_cached = null;
    /**
     * Default used by toString(). parse sets it only when a checksum was both present and
     * expected.
     */
    private boolean includeChecksum = false;

    /**
     * Takes the header as typed values. A non-null checksum must be exactly eight characters, and
     * this is checked before any field is stored. Null references throw NullPointerException
     * through Objects.requireNonNull.
     */
    public NovatelASCIIMessage(@NotNull String sentence,
                               @NotNull String port,
                               long sequence,
                               float idle_time,
                               @NotNull TimeStatus time_status,
                               long week,
                               float week_seconds,
                               int receiver_status,
                               int reserved,
                               int receiver_sw_version,
                               @NotNull String[] parts,
                               @Nullable String checksum_cached) {

        this.creation_time_unix_millis      = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos  = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();

        if(checksum_cached != null && checksum_cached.length() != 8)
            throw new IllegalArgumentException("NovAtel ASCII checksum must consist of 8 characters!");

        this.sentence = Objects.requireNonNull(sentence);
        this.port = Objects.requireNonNull(port);
        this.sequence = sequence;
        this.idle_time = idle_time;
        this.time_status = Objects.requireNonNull(time_status);
        this.week = week;
        this.week_seconds = week_seconds;
        this.receiver_status = receiver_status;
        this.reserved = reserved;
        this.receiver_sw_version = receiver_sw_version;
        this.parts = Objects.requireNonNull(parts);
        this.checksum_cached = checksum_cached;
    }

    /**
     * Copy constructor. Copies all fields of the base class manually, and copies a reference to the parts.
     * @param other the message to copy data from.
     */
    public NovatelASCIIMessage(@NotNull NovatelASCIIMessage other) {
        Objects.requireNonNull(other);

        this.creation_time_unix_millis      = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos  = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();

        this.sentence = other.sentence;
        this.port = other.port;
        this.sequence = other.sequence;
        this.idle_time = other.idle_time;
        this.time_status = other.time_status;
        this.week = other.week;
        this.week_seconds = other.week_seconds;
        this.receiver_status = other.receiver_status;
        this.reserved = other.reserved;
        this.receiver_sw_version = other.receiver_sw_version;
        // Only the reference is copied, so writes through setField on either message show up in
        // both.
        this.parts = other.parts;

        // The checksum flag and the cached value travel with the copy. This is how a subclass
        // built in parse keeps the checksum that was set on the base message.
        this.includeChecksum = other.includeChecksum;
        this.checksum_cached = other.checksum_cached;

    }

    /**
     * Builds from already-split text. It throws IllegalArgumentException for a wrong checksum
     * length or a header that is not exactly ten fields, and NumberFormatException from the
     * numeric parsers on malformed numbers.
     */
    public NovatelASCIIMessage(@NotNull String[] parts_header, @NotNull String [] parts_data, @Nullable String checksum) {
        Objects.requireNonNull(parts_header);
        Objects.requireNonNull(parts_data);

        this.creation_time_unix_millis      = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos  = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();

        if(checksum != null && checksum.length() != 8)
            throw new IllegalArgumentException("NovAtel ASCII checksum must consist of eight characters!");
        else
            this.checksum_cached = checksum;

        if (parts_header.length != FIELDCOUNT_ASCIIHDR)
            throw new IllegalArgumentException("Novatel ASCII header must consist of 10 fields!");

        this.sentence               = parts_header[OFFSET_ASCIIHDR_SENTENCE];
        this.port                   = parts_header[OFFSET_ASCIIHDR_PORT];
        this.sequence               = Long.parseLong(parts_header[OFFSET_ASCIIHDR_SEQUENCENUM]);
        this.idle_time              = Float.parseFloat(parts_header[OFFSET_ASCIIHDR_IDLE_TIME_PERC]);
        this.time_status            =
                TimeStatus.fromASCII(parts_header[OFFSET_ASCIIHDR_TIME_STATUS]);
        this.week                   = Long.parseLong(parts_header[OFFSET_ASCIIHDR_WEEK]);
        this.week_seconds           = Double.parseDouble(parts_header[OFFSET_ASCIIHDR_WEEK_SECONDS]);
        // The integer fields are parsed as decimal, and the two status fields below as hexadecimal
        // text.
        this.receiver_sw_version    = Integer.parseInt(parts_header[OFFSET_ASCIIHDR_RECEIVER_SW_VER]);
        this.receiver_status        = Hex.decodeHexInt(parts_header[OFFSET_ASCIIHDR_RECEIVER_STATUS]);
        this.reserved               = Hex.decodeHexInt(parts_header[OFFSET_ASCIIHDR_RESERVED]);
        // The data array is kept as given, not copied.
        this.parts                  = parts_data;
    }

    public NovatelASCIIMessage(@NotNull String sentence,
                               @NotNull String port,
                               long sequence,
                               float idle_time,
                               @NotNull TimeStatus time_status,
                               long week,
                               float week_seconds,
                               int receiver_status,
                               int reserved,
                               int receiver_sw_version,
                               @NotNull  String[] parts) {
        this(
                sentence,
                port,
                sequence,
                idle_time,
                time_status,
                week,
                week_seconds,
                receiver_status,
                reserved,
                receiver_sw_version,
                parts,
                null
        );
    }

    /**
     * Copies everything from other, then replaces only the data array. The cached checksum and the
     * include flag are carried over unchanged.
     */
    public NovatelASCIIMessage(@NotNull NovatelASCIIMessage other, @NotNull  String[] parts) {
        this(other);
        this.parts = Objects.requireNonNull(parts);
    }

    public NovatelASCIIMessage(@NotNull String[] parts_header, @NotNull String [] parts_data) {
        this(parts_header, parts_data, null);
    }



    /**
     * Returns the most specific known message type for the sentence name, or a plain base message
     * for any other name. Example: "#H0,...,H9;a,b*1234ABCD" gives header text "H0,...,H9", data
     * "a,b" and checksum "1234ABCD".
     */
    @NotNull
    public static NovatelASCIIMessage parse(@NotNull String complete_frame, boolean expect_checksum)
            throws FrameParserException {
        Objects.requireNonNull(complete_frame);

        // The '#' must be the very first character, so a frame with leading characters is rejected
        // rather than skipped.
        if(complete_frame.indexOf(TAG_START_ASCIIHEADER) != 0)
            throw new PreambleMismatchException("Novatel ASCII (non-abbreviated) sentences must start with a hashtag (#)!");

        int index_start_data = complete_frame.indexOf(TAG_START_DATA);
        if(index_start_data == -1)
            throw new FrameParserException(
                    "NovAtelASCIIMessage",
                    "Novatel ASCII (non-abbreviated) sentences must include a start-of-data tag (" + TAG_START_DATA + ")!"
            );

        // The last '*' is used. -1 means there is no checksum, and the data then runs to the end
        // of the frame.
        int index_start_checksum = complete_frame.lastIndexOf(TAG_START_CHECKSUM);

        String header_raw = complete_frame.substring(1, index_start_data);
        String data_raw = complete_frame.substring(
                index_start_data + 1,
                index_start_checksum != -1 ? index_start_checksum : complete_frame.length()
        );
        String checksum_raw = null;
        if (index_start_checksum != -1) {
            checksum_raw = complete_frame.substring(index_start_checksum + 1);
            // A checksum that is not eight characters counts as an incomplete frame only when a
            // checksum is expected. Otherwise the text is cut out here and then not used.
            if (expect_checksum && checksum_raw.length() != 8)
                throw new IncompleteFrameException("NovAtelASCIIMessage", -1, -1);
        }

        final String delim_str = String.valueOf(DELIMITER);
        // String.split drops trailing empty strings, so "a,b,," yields two fields, which matters
        // for the subclasses' field-count checks. A header that does not split into ten fields
        // throws IllegalArgumentException from the constructor.
        final String [] header_split = header_raw.split(delim_str);
        final String [] data_split = data_raw.split(delim_str);

        {
            NovatelASCIIMessage msg = new NovatelASCIIMessage(header_split, data_split);
            // The checksum is attached only when expected, and it must be attached before the
            // message is wrapped, because the subclass copy constructor copies these two fields.
            if (checksum_raw != null && expect_checksum) {
                msg.setIncludeChecksum(true);
                msg.checksum_cached = checksum_raw;
            }

            // Names match case-insensitively. The subclass constructors shown check field counts,
            // and any exception they throw leaves parse.
            if (msg.sentence.equalsIgnoreCase(BESTPOSAMessage.SENTENCE)) {
                return new BESTPOSAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(PPPPOSAMessage.SENTENCE)) {
                return new PPPPOSAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(PSRPOSAMessage.SENTENCE)) {
                return new PSRPOSAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(RTKPOSAMessage.SENTENCE)) {
                return new RTKPOSAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(PDPDOPAMessage.SENTENCE)) {
                return new PDPDOPAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(TERRASTARSTATUSAMessage.SENTENCE)) {
                return new TERRASTARSTATUSAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(TERRASTARINFOAMessage.SENTENCE)) {
                return new TERRASTARINFOAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(INSATTAMessage.SENTENCE)) {
                return new INSATTAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(INSPVAXMessage.SENTENCE)) {
                return new INSPVAXMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(TIMEAMessage.SENTENCE)) {
                return new TIMEAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(LBANDTRACKSTATAMessage.SENTENCE)){
                return new LBANDTRACKSTATAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(VERSIONAMessage.SENTENCE)){
                return new VERSIONAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(RAWDMIAMessage.SENTENCE)) {
                return new RAWDMIAMessage(msg);
            } else if (msg.sentence.equalsIgnoreCase(INSCALSTATUSAMessage.SENTENCE)){
                return new INSCALSTATUSAMessage(msg);
            }

            // An unrecognised sentence name still returns a usable message with raw field access.
            return msg;
        }
    }

    public boolean getIncludeChecksum() {
        return this.includeChecksum;
    }

    public void setIncludeChecksum(boolean b) {
        this.includeChecksum = b;
    }

    @NotNull
    public String getSentence() {
        return sentence;
    }

    @NotNull
    public String getPort() {
        return port;
    }

    public long getSequenceId() {
        return sequence;
    }

    public float getIdleTimePercentage() {
        return idle_time;
    }

    @NotNull
    public TimeStatus getTimeStatus() {
        return time_status;
    }

    public long getWeekNumber() {
        return week;
    }

    /**
     * Kept as a double, since a float cannot hold the milliseconds late in the week.
     */
    public double getWeekSeconds() { return week_seconds; }

    /**
     * Adds whole weeks of 604800000 ms, plus the seconds truncated to milliseconds, to the GPS
     * epoch. For week 2 and 1.5 s that is 1209600000 + 1500 = 1209601500 ms after it.
     */
    @NotNull
    public Date getDateTime() {
        long week = getWeekNumber();
        double seconds = getWeekSeconds();
        // A fresh Date is made on each call, so callers can modify the result without changing
        // Constants.GPS_EPOCH.
        Date gpsDate = new Date (Constants.GPS_EPOCH.getTime());
        gpsDate.setTime(gpsDate.getTime() + (week * UtcTime.MILLIS_IN_WEEK) + (long) (seconds * 1000.0));
        return gpsDate;
    }

    @NotNull
    public ReceiverStatus getReceiverStatus() {
        // A new ReceiverStatus is built from the stored bits on every call.
        return new ReceiverStatus(receiver_status);
    }

    public long getReceiverSoftwareVersion() {
        return receiver_sw_version;
    }

    @NotNull
    public String[] getBackingData() { return parts; }

    @NotNull
    public String[] getDataCopy() {
        return Arrays.copyOf(parts, parts.length);
    }

    public int getFieldCount() {
        return parts.length;
    }

    @NotNull
    public String getField(int index) {
        // An out-of-range index throws IllegalArgumentException rather than
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= parts.length) throw new IllegalArgumentException("Index out of bounds");
        return parts[index];
    }

    protected void setField(int index, @NotNull String field) {
        if (index < 0 || index >= parts.length) throw new IllegalArgumentException("Index out of bounds!");
        if (field == null) throw new IllegalArgumentException("Setting sentence parts to null is not allowed!");
        // Writing the same text does nothing, so the cached checksum survives it. Any real change
        // clears the checksum, because it would no longer describe the data.
        if (parts[index].equals(field)) return;
        
        parts[index] = field;
        checksum_cached = null;
    }

    public boolean hasField(int index) {
        // False when the index is past the end or the field is null or empty. A field left empty
        // between two commas therefore counts as absent.
        return index < parts.length && parts[index] != null && !parts[index].isEmpty();
    }

    /**
     * Get the cached checksum for this message. By default, this is only non-null for messages that have been parsed
     * via {@link #parse(String, boolean)} with expect_checksum set to 'true' and that have not been changed since they
     * were created.
     *
     * @return The checksum for this message or null (if none was cached).
     */
    @Nullable
    public String getCachedChecksum() {
        return checksum_cached;
    }

    public void invalidateCachedChecksum() {
        this.checksum_cached = null;
    }

    /**
     * Rebuilds the sentence from the typed header, not from the received text. Numbers go through
     * Long.toString, Float.toString and Double.toString, so an idle time received as "9" comes back
     * as "9.0". The data fields are joined as stored.
     */
    @NotNull
    public String toString(boolean include_checksum) {
        String[] headerParts = new String[] {
            sentence, port,
            Long.toString(sequence), Float.toString(idle_time),
                time_status.ascii,
            Long.toString(week), Double.toString(week_seconds),
            Hex.intToHex(receiver_status), Hex.intToHex(reserved),
            Long.toString(receiver_sw_version),
        };

        String fulldata = "#" + String.join(String.valueOf(DELIMITER), headerParts) + ";" + String.join(String.valueOf(DELIMITER), this.parts);
        if(include_checksum)
            fulldata += "*" + (checksum_cached == null ? "00000000" : checksum_cached);

        return fulldata;
    }

    @NotNull
    @Override
    public String toString() {
        // Uses the includeChecksum flag, so a checksum is printed only for messages parsed with an
        // expected checksum or flagged by hand.
        return toString(includeChecksum);
    }

    //<editor-fold desc="Creation timestamps">
    public long getCreationTimeUnixMillis() {
        return creation_time_unix_millis;
    }

    /**
     * Get the creation time in nanoseconds.
     * <b>This value is NOT representative of the time-of-day, but relates the creation time to an arbitrary point in
     * time!</b>
     * @return A time value in nanoseconds relative to an arbitrary origin.
     */
    public long getCreationTimeArbitraryNanos() {
        return creation_time_arbitrary_nanos;
    }

    public long getCreationTimeSinceBootNanos() {
        return creation_time_since_boot_nanos;
    }
    //</editor-fold>
}
