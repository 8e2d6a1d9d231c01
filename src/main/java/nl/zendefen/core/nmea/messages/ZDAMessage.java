/*
 * Wraps the six ZDA fields: a UTC time text in hhmmss form with optional fractional seconds, day,
 * month, year, and timezone hour and minute offsets. The constructor enforces exactly six fields,
 * so every FIELDOFFSET index exists. Numeric getters parse the stored text on each call, and
 * setters range-check before storing plain decimal text. getSecondsOfDay and setSecondsOfDay
 * convert between the UTC text and seconds since midnight. toDateTime combines the parsed time
 * with the day, month and year through Utils.dateTimeFromUTC and then adds the fractional
 * milliseconds.
 */
package nl.zendefen.core.nmea.messages;

import java.util.Date;
import java.util.Locale;

import nl.zendefen.core.timing.Utils;

/**
 * Represents a ZDA message, communicating UTC time, a date, and a timezone.
 */
public class ZDAMessage extends NMEAMessage
{
        public static final String SENTENCE = "ZDA";
        public static final int FIELDCOUNT = 6;

        public static final int FIELDOFFSET_UTC = 0;
        public static final int FIELDOFFSET_DAY = 1;
        public static final int FIELDOFFSET_MONTH = 2;
        public static final int FIELDOFFSET_YEAR = 3;
        public static final int FIELDOFFSET_TZ_OFFSET_HOURS = 4;
        public static final int FIELDOFFSET_TZ_OFFSET_MINUTES = 5;

        public ZDAMessage(String talker, String[] dataparts)
        {
                super(talker, SENTENCE, dataparts);
                // The length is checked only after the superclass constructor has run. Any count
                // other than six throws IllegalArgumentException.
                if (dataparts.length != FIELDCOUNT)
                        throw new IllegalArgumentException("Field count mismatch for ZDA message!");
        }

        public String getUTCRaw() {
                return dataparts[FIELDOFFSET_UTC];
        }

        public byte getDay() {
                return Byte.parseByte(dataparts[FIELDOFFSET_DAY]);
        }
        public void setDay(byte day) {

                // The day is checked only against 1 to 31, not against the length of the stored
                // month.
                if (day < 1 || day > 31)
                        throw new IllegalArgumentException("Day must be between 1 and 31 inclusive!");
                dataparts[FIELDOFFSET_DAY] = Byte.toString(day);
        }

        public byte getMonth() {
                return Byte.parseByte(dataparts[FIELDOFFSET_MONTH]);
        }
        public void setMonth(byte month) {
                if (month < 1 || month > 12)
                        throw new IllegalArgumentException("Month must be between 1 and 12 inclusive");
                dataparts[FIELDOFFSET_MONTH] = Byte.toString(month);
        }

        public int getYear() {
                return Integer.parseInt(dataparts[FIELDOFFSET_YEAR]);
        }
        public void setYear(int year) {
                // Zero is accepted. The year is stored without padding and used as a full year
                // rather than two digits.
                if (year < 0)
                        throw new IllegalArgumentException("Year must be a positive number!");
                dataparts[FIELDOFFSET_YEAR] = Integer.toString(year);
        }

        public byte getTimezoneHourOffset() {
                return Byte.parseByte(dataparts[FIELDOFFSET_TZ_OFFSET_HOURS]);
        }
        public void setTimezoneHourOffset(byte hours) {
                // Offsets from -23 to 23 are accepted, so zones west of UTC can be stored.
                if (hours < -23 || hours > 23)
                        throw new IllegalArgumentException("Timezone hour offset must be between -23 and 23 inclusive!");
                dataparts[FIELDOFFSET_TZ_OFFSET_HOURS] = Byte.toString(hours);
        }

        public byte getTimezoneMinuteOffset() {
                return Byte.parseByte(dataparts[FIELDOFFSET_TZ_OFFSET_MINUTES]);
        }
        public void setTimezoneMinuteOffset(byte minutes) {
                if (minutes < 0 || minutes > 59)
                        throw new IllegalArgumentException("Timezone minute offset must be a positive number lower than 60!");
                dataparts[FIELDOFFSET_TZ_OFFSET_MINUTES] = Byte.toString(minutes);
        }

        public double getSecondsOfDay() {
                String timestr = dataparts[FIELDOFFSET_UTC];
                if (timestr == null || timestr.length() < 6)
                        throw new IllegalArgumentException("UTC time must consist of at least six characters!");
                // Parses two hour digits, two minute digits and the remaining seconds text. For
                // example, "123045.5" gives 12 * 3600 + 30 * 60 + 45.5 = 45045.5 seconds.
                double seconds = Byte.parseByte(timestr.substring(0,2)) * 3600;
                seconds += Byte.parseByte(timestr.substring(2,4)) * 60;
                seconds += Float.parseFloat(timestr.substring(4));
                return seconds;
        }

        public void setSecondsOfDay(double seconds) {
                // The input is rounded to whole microseconds and then split. For example, 45045.5
                // gives 12 hours, leaving 1845.5, then 30 minutes, leaving 45.5 seconds. No range
                // check is applied to the input.
                long micros = Math.round(seconds * 1000000.0);
                byte hours = (byte)(micros / 3600000000L);
                byte minutes = (byte)(micros / 60000000L % 60);
                seconds = (micros % 60000000L) / 1000000.0;
                // Hours, minutes and seconds are zero-padded so getSecondsOfDay can parse them back
                String utcstring = String.format(Locale.ENGLISH, "%02d%02d%09.6f", hours,minutes,seconds);
                dataparts[FIELDOFFSET_UTC] = utcstring;
        }

        /**
         * Convert the date/time elements of the ZDA message to a Date object. Throws an exception if the string values
         * don't allow parsing.
         *
         * @throws NumberFormatException Dataparts cannot be converted to numerals
         */
        public Date toDateTime() throws NumberFormatException
        {
                String timestr = getUTCRaw();
                // Only null or empty text is rejected here. Text shorter than four characters
                // makes the substring calls below throw StringIndexOutOfBoundsException.
                if (timestr == null || timestr.isEmpty())
                        throw new IllegalArgumentException("UTC string is empty!");

                byte hours = Byte.parseByte(timestr.substring(0,2));
                byte minutes = Byte.parseByte(timestr.substring(2,4));
                float seconds = Float.parseFloat(timestr.substring(4));

                // Each of these getters throws NumberFormatException if its field is empty or not
                // numeric.
                int year = getYear();
                byte day = getDay();
                byte month = getMonth();
                // Only whole seconds are passed, truncated by the byte cast; the fraction is added
                // on the next line.
                Date ret = Utils.dateTimeFromUTC(year,day,month,hours,minutes,(byte)seconds);
                // Add milliseconds
                ret.setTime((long)(ret.getTime() + (seconds - (int)seconds) * 1000.0));
                return ret;
        }
}
