/*
 * Stores the twelve RMC fields as text in the inherited dataparts array, indexed by the
 * FIELDOFFSET constants. Setters check ranges and format numbers into the fixed-width forms
 * ddmm.m, dddmm.m, hhmmss.ss and ddmmyy. Getters and the date/time converters parse those same
 * forms back. Each coordinate is split into an unsigned magnitude field and a separate hemisphere
 * sign field, which are recombined when reading signed degrees. The date/time converters build on
 * each other in a chain: getDateTimeSeconds builds the base Date, getDateTimeMillisDate adds the
 * fractional second, and getDateTimeNanos builds on that.
 */
package nl.zendefen.core.nmea.messages;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import nl.zendefen.core.nmea.enums.LatitudeSign;
import nl.zendefen.core.nmea.enums.LongitudeSign;
import nl.zendefen.core.nmea.enums.MagneticDirection;
import nl.zendefen.core.nmea.enums.PositioningSystemModeIndicator;
import nl.zendefen.core.nmea.enums.RMCPositionStatus;

/**
 * Represents an RMC message, i.e. containing GPS-derived time, date, position and speed data.
 */
public class RMCMessage extends NMEAMessage
{
        public static final String SENTENCE = "RMC";
        /**
         * Equals the number of FIELDOFFSET constants (0 through 11), so every offset is a valid
         * index into an array created by makeEmpty.
         */
        public static final int DATAPARTS_COUNT = 12;

        public static final int FIELDOFFSET_UTC = 0;
        public static final int FIELDOFFSET_POSITION_STATUS = 1;
        public static final int FIELDOFFSET_LATITUDE = 2;
        public static final int FIELDOFFSET_LATITUDE_SIGN = 3;
        public static final int FIELDOFFSET_LONGITUDE = 4;
        public static final int FIELDOFFSET_LONGITUDE_SIGN = 5;
        public static final int FIELDOFFSET_SPEED_OVER_GROUND = 6;
        public static final int FIELDOFFSET_TRACK_TRUE = 7;
        public static final int FIELDOFFSET_DATE = 8;
        public static final int FIELDOFFSET_MAGNETIC_VARIATION = 9;
        public static final int FIELDOFFSET_MAGNETIC_VARIATION_DIRECTION = 10;
        public static final int FIELDOFFSET_POSITIONING_MODE_INDICATOR = 11;

        private static final Locale locale = Locale.ENGLISH;
        /**
         * Has no integer digits, so a fraction below one is rendered with a leading separator and
         * no zero, e.g. a fraction of 0.25 becomes ".25", ready to append after the whole seconds
         * or minutes.
         */
        private static final DecimalFormat format_2decimals = new DecimalFormat(".0#", DecimalFormatSymbols.getInstance(locale));
        private static final DecimalFormat format_7decimals = new DecimalFormat(".0########", DecimalFormatSymbols.getInstance(locale));

        public RMCMessage(String talker, String[] dataparts)
        {
                super(talker, SENTENCE, dataparts);
        }

        /**
         * Rejects a null or empty talker, then fills every field with an empty string. Getters
         * that call charAt(0) or parse a number will throw on such a message until the matching
         * setter has run.
         */
        public static RMCMessage makeEmpty(String talker)
        {
                if (talker == null || talker.isEmpty())
                        throw new IllegalArgumentException("A talker is required!");

                String[] data = new String[DATAPARTS_COUNT];
                Arrays.fill(data, "");
                return new RMCMessage(talker, data);
        }

        /**
         * Sets the UTC time.
         * @param hours The hours part, as an integer (range [0, 23])
         * @param minutes The minutes part, as an integer (range [0, 59])
         * @param seconds The seconds part, with two decimals
         */
        public void setUTCTime(byte hours, byte minutes, float seconds)
        {
                if (hours < 0 || hours > 23)
                        throw new IllegalArgumentException("Hour out of range!");
                if (minutes < 0 || minutes > 59)
                        throw new IllegalArgumentException("Minute out of range!");
                // The 59.99 upper bound keeps the whole seconds within two digits, so the time
                // text always starts with exactly six digits.
                if (seconds < 0 || seconds > 59.99f)
                        throw new IllegalArgumentException("Second out of range!");

                // The fraction is formatted on its own and appended after the whole seconds. For
                // example, hours 12, minutes 5 and seconds 7.25f give "12", "05", "07" and ".25",
                // so the field becomes "120507.25".
                String secondsFracStr = format_2decimals.format(seconds - (int)(seconds));
                String utcStr = String.format(locale,"%02d%02d%02d%s", hours, minutes, (int)seconds, secondsFracStr);
                dataparts[FIELDOFFSET_UTC] = utcStr;
        }

        public String getUTCTimeString() { return dataparts[FIELDOFFSET_UTC]; }

        /**
         * Sets the positioning status.
         */
        public void setPositionStatus(RMCPositionStatus status)
        {
                // The status is stored as a one-character string, which getPositionStatus reads
                // back with charAt(0).
                dataparts[FIELDOFFSET_POSITION_STATUS] = Character.toString(status.value);
        }

        public RMCPositionStatus getPositionStatus()
        {
                // On an empty field, such as one left by makeEmpty, charAt(0) throws
                // StringIndexOutOfBoundsException.
                return RMCPositionStatus.fromChar(dataparts[FIELDOFFSET_POSITION_STATUS].charAt(0));
        }

        /**
         * Sets the latitude using degrees and decimal minutes.
         */
        public void setLatitudeDMAbsolute(byte degrees, float decminutes)
        {
                if (degrees < 0 || degrees > 90)
                        throw new IllegalArgumentException("Latitude degrees out of range!");
                if (decminutes < 0 || decminutes > 59.99f)
                        throw new IllegalArgumentException("Latitude minutes out of range!");

                // Degrees are padded to two digits and whole minutes to two digits, then the
                // minute fraction is appended. For example, 52 and 22.5f give "52", "22" and ".5",
                // stored as "5222.5".
                String latitudeText = String.format(Locale.ENGLISH, "%02d%02d%s",
                        degrees, (int)decminutes, format_7decimals.format(decminutes - (int)(decminutes)));
                dataparts[FIELDOFFSET_LATITUDE] = latitudeText;
        }

        public LatitudeSign getLatitudeSign()
        {
                // Throws StringIndexOutOfBoundsException when the sign field is empty.
                char sign = dataparts[FIELDOFFSET_LATITUDE_SIGN].charAt(0);
                return LatitudeSign.fromChar(sign);
        }

        public String getLatitudeDMUnsignedText() { return dataparts[FIELDOFFSET_LATITUDE]; }

        public void setLatitudeSign(LatitudeSign sign)
        {
                dataparts[FIELDOFFSET_LATITUDE_SIGN] = Character.toString(sign.sign);
        }

        /**
         * Reads the first two characters as whole degrees and the remainder as decimal minutes.
         * The length check of four keeps substring(0,2) valid and leaves at least two characters
         * for the minutes. For example, "5222.5" with South gives 52 + 22.5 / 60 = 52.375, which
         * is returned as -52.375.
         */
        public double getLatitudeDegrees()
        {
                String latText = getLatitudeDMUnsignedText();
                if (latText == null || latText.length() < 4)
                        throw new IllegalArgumentException("RMC latitude text must be at least four characters!");

                int absDegrees = Integer.parseInt(latText.substring(0,2));
                double absMinutes = Double.parseDouble(latText.substring(2));
                double degrees = absDegrees + (absMinutes / 60.0);

                if (getLatitudeSign() == LatitudeSign.South)
                        degrees *= -1.0;

                return degrees;
        }

        /**
         * Sets the latitude using decimal degrees (+ = Northern hemisphere, - = Southern hemisphere).
         */
        public void setLatitudeDegrees(float degrees)
        {
                if (degrees < -90 || degrees > 90)
                        throw new IllegalArgumentException("Latitude degrees out of range!");

                // Zero counts as North, since only strictly negative values select South.
                LatitudeSign hemisphere = degrees >= 0 ? LatitudeSign.North : LatitudeSign.South;
                float absDegrees = Math.abs(degrees);
                byte intdegrees = (byte)(absDegrees);
                // For example, -52.375f has magnitude 52.375, whole degrees 52, and 0.375 * 60 =
                // 22.5 minutes, so the fields become "5222.5" and South.
                float decminutes = (absDegrees - intdegrees) * 60.0f;
                setLatitudeDMAbsolute(intdegrees, decminutes);
                setLatitudeSign(hemisphere);
        }

        /**
         * Sets the longitude using degrees and decimal minutes.
         */
        public void setLongitudeDMAbsolute(short degrees, float decminutes)
        {
                if (degrees < 0|| degrees > 180)
                       throw new IllegalArgumentException("Longitude degrees out of range!");
                if (decminutes < 0|| decminutes > 59.99f)
                        throw new IllegalArgumentException("Longitude minutes out of range!");

                // Longitude degrees are padded to three digits. For example, 4 and 53.25f give
                // "004", "53" and ".25", stored as "00453.25".
                String longitudeText = String.format(Locale.ENGLISH, "%03d%02d%s",
                        degrees, (int)decminutes, format_7decimals.format(decminutes - (int)(decminutes)));
                dataparts[FIELDOFFSET_LONGITUDE] = longitudeText;
        }

        public void setLongitudeSign(LongitudeSign sign)
        {
                dataparts[FIELDOFFSET_LONGITUDE_SIGN] = Character.toString(sign.sign);
        }

        public LongitudeSign getLongitudeSign()
        {
                char sign = dataparts[FIELDOFFSET_LONGITUDE_SIGN].charAt(0);
                return LongitudeSign.fromChar(sign);
        }

        /**
         * Sets the longitude using decimal degrees, + = East, - = West.
         */
        public void setLongitudeDegrees(float degrees)
        {
                if (degrees < -180 || degrees > 180)
                         throw new IllegalArgumentException("Longitude degrees out of range!");

                // Zero counts as East.
                LongitudeSign hemisphere = degrees >= 0 ? LongitudeSign.East : LongitudeSign.West;
                float absDegrees = Math.abs(degrees);
                // A short is used because whole longitude degrees reach 180, beyond the byte
                // maximum of 127.
                short intdegrees = (short)(absDegrees);
                float decminutes = (absDegrees - intdegrees) * 60.0f;
                setLongitudeSign(hemisphere);
                setLongitudeDMAbsolute(intdegrees, decminutes);
        }

        public String getLongitudeDMUnsignedText() { return dataparts[FIELDOFFSET_LONGITUDE]; }

        /**
         * Reads the first three characters as degrees and the rest as decimal minutes, mirroring
         * the three-digit padding of setLongitudeDMAbsolute. For example, "00453.25" with West
         * gives 4 + 53.25 / 60 = 4.8875, returned as -4.8875.
         */
        public double getLongitudeDegrees()
        {
                String longText = getLongitudeDMUnsignedText();
                if (longText == null || longText.length() < 5)
                        throw new IllegalArgumentException("Longitude text must consist of at least five characters!");

                int absDegrees = Integer.parseInt(longText.substring(0,3));
                double absMinutes = Double.parseDouble(longText.substring(3));
                double degrees = absDegrees + (absMinutes / 60.0);
                if (getLongitudeSign() == LongitudeSign.West)
                        degrees *= -1.0;
                return degrees;
        }

        public void setSpeedOverGroundKnots(float speed)
        {
                // Stored as Float.toString text with no range check, e.g. 5.5f becomes "5.5". The
                // getter throws NumberFormatException while the field is still empty.
                dataparts[FIELDOFFSET_SPEED_OVER_GROUND] = Float.toString(speed);
        }

        public float getSpeedOverGroundKnots()
        {
                String knotstext = dataparts[FIELDOFFSET_SPEED_OVER_GROUND];
                return Float.parseFloat(knotstext);
        }

        public void setTrackMadeGoodDegreesTrue(float track)
        {
                dataparts[FIELDOFFSET_TRACK_TRUE] = Float.toString(track);
        }

        public float getTrackMadeGoodDegreesTrue()
        {
                String trackstext = dataparts[FIELDOFFSET_TRACK_TRUE];
                return Float.parseFloat(trackstext);
        }

        public void setDate(int year, byte month, byte day)
        {
                // Fields are written in day, month, year order, keeping only the last two digits
                // of the year. For example, day 5, month 3 and a year ending in 07 give "050307".
                // No range checks are applied here.
                String datetext = String.format(Locale.ENGLISH, "%02d%02d%02d", day, month, year % 100);
                dataparts[FIELDOFFSET_DATE] = datetext;
        }

        public String getDateString() { return dataparts[FIELDOFFSET_DATE]; }

        public void setMagneticVariationDegrees(float degrees)
        {
                dataparts[FIELDOFFSET_MAGNETIC_VARIATION] = Float.toString(degrees);
        }

        public float getMagneticVariationDegrees()
        {
                return Float.parseFloat(dataparts[FIELDOFFSET_MAGNETIC_VARIATION]);
        }

        public void setMagneticVariationDirection(MagneticDirection direction)
        {
                dataparts[FIELDOFFSET_MAGNETIC_VARIATION_DIRECTION] = Character.toString(direction.value);
        }

        public MagneticDirection getMagneticVariationDirection()
        {
                return MagneticDirection.fromChar(dataparts[FIELDOFFSET_MAGNETIC_VARIATION_DIRECTION].charAt(0));
        }

        public void setPositioningSystemModeIndicator(PositioningSystemModeIndicator modeIndicator)
        {
                dataparts[FIELDOFFSET_POSITIONING_MODE_INDICATOR] = Character.toString(modeIndicator.value);
        }

        public PositioningSystemModeIndicator getPositioningSystemModeIndicator()
        {
                return PositioningSystemModeIndicator.fromChar(dataparts[FIELDOFFSET_POSITIONING_MODE_INDICATOR].charAt(0));
        }

        /**
         * Requires exactly the six characters ddmmyy, so the fixed substring indices in
         * getDateTimeSeconds stay in bounds.
         */
        private String getDateStringOrThrow()
        {
                String datestr = getDateString();
                if (datestr.length() != 6)
                        throw new IllegalArgumentException("Date string must consist of precisely six characters!");
                return datestr;
        }

        /**
         * Requires at least six characters so that substring(0,4) is valid and substring(4) has at
         * least two characters of seconds to parse.
         */
        private String getTimeStringOrThrow()
        {
                String timestr = getUTCTimeString();
                if (timestr.length() < 6)
                        throw new IllegalArgumentException("Time string must consist of at least six characters!");
                return timestr;
        }

        /**
         * Convert the RMC date/time values into a Date of seconds precision.
         */
        public Date getDateTimeSeconds()
        {
                String datestr = getDateStringOrThrow();
                String timestr = getTimeStringOrThrow();

                byte day = Byte.parseByte(datestr.substring(0,2));
                byte month = Byte.parseByte(datestr.substring(2,4));
                byte year2 = Byte.parseByte(datestr.substring(4,6));

                byte hours = Byte.parseByte(timestr.substring(0,2));
                byte minutes = Byte.parseByte(timestr.substring(2,4));
                float seconds = Float.parseFloat(timestr.substring(4));

                //The RMC timestamp only contains the last two digits of the year part
                int currentYearOfCentury = ((new Date().getYear() + 1900) / 100) * 100;
                // With a century start C taken from the clock at call time and a two-digit year
                // yy, this yields C + yy - 1900. The Date constructor adds 1900 back, so the full
                // year is C + yy.
                int year = currentYearOfCentury + year2 - 1900; //yes, minus 1900, trust us. Date year quirks
                // The deprecated Date constructor takes a zero-based month, hence month - 1. It
                // interprets its fields in the JVM's default time zone. Fractional seconds are
                // truncated here; getDateTimeMillisDate adds them back.
                return new Date(year, month - 1, day, hours, minutes, (int)seconds);
        }

        /**
         * Convert the RMC date/time values into a Date of milliseconds precision.
         */
        public Date getDateTimeMillisDate()
        {
                Date date = getDateTimeSeconds();

                // Re-reads the seconds text rather than reusing the base Date. For example,
                // "120507.25" gives 7.25, a fraction of 0.25 and 250 ms, which is added to the
                // whole-second Date. The int cast truncates any partial millisecond.
                double secondsDouble = Float.parseFloat(getTimeStringOrThrow().substring(4));
                double fracMillis = secondsDouble - Math.floor(secondsDouble);
                int intMillis = (int)(fracMillis*1000.0);
                date.setTime(date.getTime() + intMillis);

                return date;
        }

        /**
         * Convert the RMC date/time values into a nanosecond-precision UNIX timestamp.
         */
        public long getDateTimeNanos()
        {
                // The seconds text is parsed again here, independently of getDateTimeMillisDate,
                // which also reads it.
                double secondsDouble = Float.parseFloat(getTimeStringOrThrow().substring(4));
                float fracSeconds = (float)(secondsDouble - Math.floor(secondsDouble));

                // Scales the fraction to nanoseconds and keeps only the remainder below one
                // millisecond, because the millisecond part already comes from
                // getDateTimeMillisDate. For example, a fraction of 0.25 gives 250,000,000 ns,
                // whose remainder modulo 1,000,000 is 0.
                long nanosPart = (long)(fracSeconds * 1_000_000_000d) % 1_000_000;
                long rmcDateTimeMillis = getDateTimeMillisDate().getTime();
                // Multiplying by one million converts milliseconds to nanoseconds before the
                // sub-millisecond remainder is added.
                return (rmcDateTimeMillis*1_000_000L) + nanosPart;
        }
}
