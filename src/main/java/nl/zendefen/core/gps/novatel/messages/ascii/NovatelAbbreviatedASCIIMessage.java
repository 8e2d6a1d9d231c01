/*
 * Holds one abbreviated NovAtel ASCII log, whose header has only a sentence name, week and
 * seconds, with the data fields kept as raw strings and three creation timestamps. parse checks
 * for the '%' start, splits header from data at the first ';', drops anything after the last '*',
 * and wraps INSPVASA sentences in their subclass through the copy constructor, which shares the
 * data array. Unlike the full ASCII message, no checksum is stored, and this class has no method
 * that changes a field.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.timing.UtcTime;
import nl.zendefen.core.timing.clocks.BootTime;

public class NovatelAbbreviatedASCIIMessage {
    private static final String FRAMETYPE = "NovatelAbbreviatedASCII";


    //<editor-fold desc="Static Constants">
    public static final char TAG_START_ABBRHEADER = '%', TAG_START_DATA = ';', TAG_START_CHECKSUM = '*';
    public static final char DELIMITER = ',';

    public static final int OFFSET_ABBRHDR_SENTENCE = 0;
    public static final int OFFSET_ABBRHDR_WEEK = 1;
    public static final int OFFSET_ABBRHDR_SECONDS = 2;
    public static final int FIELDCOUNT_ABBRHDR = 3;

    //</editor-fold>

    @NotNull
    private final String sentence;
    private final long week;
    private final double seconds;
    @NotNull
    private final String[] parts;

    private final long creation_time_unix_millis;
    private final long creation_time_arbitrary_nanos;
    private final long creation_time_since_boot_nanos;

    public NovatelAbbreviatedASCIIMessage(
            @NotNull String sentence,
            long week,
            double seconds,
            @NotNull String[] parts) {
        this.creation_time_unix_millis      = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos  = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();

        this.sentence = Objects.requireNonNull(sentence);
        this.week = week;
        this.seconds = seconds;
        this.parts = Objects.requireNonNull(parts);
    }

    /**
     * Copy constructor. Copies all fields of the base class manually, and copies a reference to the parts.
     * @param other the message to copy data from.
     */
    public NovatelAbbreviatedASCIIMessage(@NotNull NovatelAbbreviatedASCIIMessage other) {
        Objects.requireNonNull(other);

        // New timestamps are taken, so a subclass built in parse carries its own creation time.
        this.creation_time_unix_millis      = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos  = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();

        this.sentence = other.sentence;
        this.week = other.week;
        this.seconds = other.seconds;
        this.parts = other.parts;
    }

    @NotNull
    public static NovatelAbbreviatedASCIIMessage parse(@NotNull String complete_frame) throws FrameParserException {
        Objects.requireNonNull(complete_frame);

        // Emptiness is checked first so that charAt(0) cannot throw on an empty frame.
        if(complete_frame.isEmpty() || complete_frame.charAt(0) != TAG_START_ABBRHEADER)
            throw new PreambleMismatchException(FRAMETYPE);

        int index_start_data = complete_frame.indexOf(TAG_START_DATA);
        if(index_start_data == -1)
            throw new FrameParserException(
                    FRAMETYPE,
                    "NovAtel abbreviated ASCII sentences must include a start-of-data tag (" + TAG_START_DATA + ")!"
            );

        // Used only to end the data section. The checksum text itself is discarded and never
        // checked.
        int index_start_checksum = complete_frame.lastIndexOf(TAG_START_CHECKSUM);

        String header_raw = complete_frame.substring(1, index_start_data);
        String data_raw = complete_frame.substring(
                index_start_data + 1,
                index_start_checksum != -1 ? index_start_checksum : complete_frame.length()
        );

        final String [] header_split = header_raw.split(String.valueOf(DELIMITER));
        // Exactly three fields are required: "INSPVASA,2000,1.5" passes, while a fourth non-empty
        // value fails here with FrameParserException. A trailing comma alone is dropped by
        // String.split.
        if(header_split.length != FIELDCOUNT_ABBRHDR)
            throw new FrameParserException(FRAMETYPE, "NovAtel abbreviated ASCII header must consist of "+
                    FIELDCOUNT_ABBRHDR+" fields (sentence"+DELIMITER+"week"+DELIMITER+"seconds)!");

        String sentence = header_split[OFFSET_ABBRHDR_SENTENCE];
        // Malformed week or seconds text throws NumberFormatException, not FrameParserException.
        long week = Long.parseLong(header_split[OFFSET_ABBRHDR_WEEK]);
        double seconds = Double.parseDouble(header_split[OFFSET_ABBRHDR_SECONDS]);

        // Trailing empty data fields are dropped by String.split, so they do not count toward
        // field totals.
        final String [] data_split = data_raw.split(String.valueOf(DELIMITER));
        {
            NovatelAbbreviatedASCIIMessage msg = new NovatelAbbreviatedASCIIMessage(sentence, week, seconds, data_split);
            // Matched case-insensitively; any other name returns the base message.
            if(msg.sentence.equalsIgnoreCase(INSPVASAMessage.SENTENCE))
                return new INSPVASAMessage(msg);

            return msg;
        }
    }

    @NotNull
    public String getSentence() {
        return sentence;
    }

    public long getWeekNumber() {
        return week;
    }

    public double getWeekSeconds() { return seconds; }

    @NotNull
    public Date getDateTime() {
        // For example, week 1 and 0.25 s gives 604800000 + 250 = 604800250 ms past the GPS epoch,
        // with the seconds truncated to whole milliseconds.
        Date gpsDate = new Date(Constants.GPS_EPOCH.getTime());
        gpsDate.setTime(gpsDate.getTime() + (this.week * UtcTime.MILLIS_IN_WEEK) + (long) (this.seconds * 1000.0));
        return gpsDate;
    }

    public int getFieldCount() {
        return parts.length;
    }

    @NotNull
    public String getField(int index) {
        if(index < 0 || index >= parts.length) throw new IllegalArgumentException("Index out of bounds");
        return parts[index];
    }

    /**
     * False when the index is past the end or the field is null or empty.
     */
    public boolean hasField(int index) {
        return index < parts.length && parts[index] != null && !parts[index].isEmpty();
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
