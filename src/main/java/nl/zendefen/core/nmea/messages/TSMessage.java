/*
 * Holds up to three long timestamps as decimal text under an empty talker: Unix wall-clock
 * milliseconds, a boot-offset nanosecond value and an arbitrary nanosecond value. Each setter asks
 * ensureFieldCount for an array with at least offset + 1 fields and writes its field into the
 * returned array. Each has-method delegates to getHasField. Getters parse the stored text on every
 * call. current() fills only the arbitrary and Unix fields, leaving the boot offset empty.
 */
package nl.zendefen.core.nmea.messages;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents a TS (NMEA timestamp) message, containing computer-specific "timestamps".
 * <br/>
 * <br/>The message may contain two or three timestamp fields.
 */
public class TSMessage extends NMEAMessage
{
        public static final String SENTENCE = "TS";
        public static final int KNOWN_FIELD_COUNT = 3;

        public static final int FIELDOFFSET_UNIX_MILLIS = 0;
        public static final int FIELDOFFSET_BOOTOFFSET_NANOS = 1;
        public static final int FIELDOFFSET_ARBITRARY_NANOS = 2;

        /**
         * Creates a new TSMessage instance with given dataparts
         * @param dataparts The dataparts. The length of the array should preferably be that of KNOWN_FIELD_COUNT.
         */
        public TSMessage(String[] dataparts)
        {
                // Null arrays are rejected with NullPointerException before reaching the
                // superclass. The talker is always the empty string.
                super("", SENTENCE, Objects.requireNonNull(dataparts));
        }

        public TSMessage(long unixMillis, long bootOffsetNanos) {
                // Produces a two-element array, so no arbitrary-nanos field exists until
                // setTimestampArbitraryNanos grows the field count.
                this(new String[] {Long.toString(unixMillis), Long.toString(bootOffsetNanos)});
        }

        public TSMessage(long unixMillis, long bootOffsetNanos, long arbitraryNanos) {
                this(new String[] {Long.toString(unixMillis), Long.toString(bootOffsetNanos), Long.toString(arbitraryNanos)});
        }

        /**
         * Creates an empty TSMessage instance with the correct amount of dataparts.
         */
        public static TSMessage makeEmpty()
        {
                // The array is sized to all three known fields, each holding an empty string, so
                // the setters can write any field.
                String[] dataparts = new String[KNOWN_FIELD_COUNT];
                Arrays.fill(dataparts, "");
                return new TSMessage(dataparts);
        }

        public static TSMessage current()
        {
                TSMessage msg = makeEmpty();
                // System.nanoTime has no fixed origin, so this value is only meaningful when
                // compared with other nanoTime readings. It is read just before the wall-clock
                // milliseconds.
                msg.setTimestampArbitraryNanos(System.nanoTime());
                msg.setTimestampUnixMillis(System.currentTimeMillis());
                return msg;
        }

        public boolean hasTimestampUnixMillis() {
                return getHasField(FIELDOFFSET_UNIX_MILLIS);
        }
        public long getTimestampUnixMillis() {
                // Throws NumberFormatException if the field is still an empty string, as it is
                // right after makeEmpty.
                return Long.parseLong(dataparts[FIELDOFFSET_UNIX_MILLIS]);
        }
        public void setTimestampUnixMillis(long unixMillis) {
                ensureFieldCount(FIELDOFFSET_UNIX_MILLIS + 1)[FIELDOFFSET_UNIX_MILLIS] = Long.toString(unixMillis);
        }

        public boolean hasTimestampBootOffsetNanos() {
                return getHasField(FIELDOFFSET_BOOTOFFSET_NANOS);
        }
        public long getTimestampBootOffsetNanos() {
                return Long.parseLong(dataparts[FIELDOFFSET_BOOTOFFSET_NANOS]);
        }
        public void setTimestampBootOffsetNanos(long bootOffsetNanos) {
                ensureFieldCount(FIELDOFFSET_BOOTOFFSET_NANOS + 1)[FIELDOFFSET_BOOTOFFSET_NANOS] = Long.toString(bootOffsetNanos);
        }

        public boolean hasTimestampArbitraryNanos() {
                return getHasField(FIELDOFFSET_ARBITRARY_NANOS);
        }
        public long getTimestampArbitraryNanos() {
                // On a message built with the two-value constructor, this index lies past the end
                // of the array unless a setter has grown it first.
                return Long.parseLong(dataparts[FIELDOFFSET_ARBITRARY_NANOS]);
        }
        public void setTimestampArbitraryNanos(long arbitraryNanos) {
                ensureFieldCount(FIELDOFFSET_ARBITRARY_NANOS + 1)[FIELDOFFSET_ARBITRARY_NANOS] = Long.toString(arbitraryNanos);
        }
}
