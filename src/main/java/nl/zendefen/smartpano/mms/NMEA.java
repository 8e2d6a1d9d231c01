/*
 * Parses NMEA sentences one at a time into a mutable position state. update splits a line on
 * commas, matches RMC, GGA or PRDID in the first field, and passes the relevant fields to the
 * update helpers, which convert and store them. Fields that a sentence lacks keep their last
 * value, so the object builds up state across calls and should be fed sentences in arrival order.
 * checksum is a separate static helper for the XOR check of a sentence.
 */
package nl.zendefen.smartpano.mms;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.zendefen.core.Logger;

public class NMEA {
    private static final String logtag = "NMEA";

    /**
     * Starts at construction time. An RMC sentence with an empty date borrows its day, month and
     * year from here.
     */
    public Date datetime = new Date();
    /**
     * After parseCoordinate this is signed decimal degrees, with south and west negative. It
     * becomes 0.0 when a sentence has an empty latitude or longitude.
     */
    public double latitude;
    public double utm_easting;
    public double utm_northing;
    public double longitude;
    public double altitude;
    /**
     * Stored in km/h under the default knots unit, so 10 knots is stored as 18.52.
     */
    public double speed;
    public double heading;
    public double pitch;
    public double roll;
    public int quality;
    public int number_of_sattelites;
    public double hdop;

    /**
     * Nanos passed in with the last GGA sentence whose quality was above zero. It stays 0 until
     * such a sentence arrives.
     */
    public long timestamp = 0;
    /**
     * yyMMdd_HHmmss form of datetime, for example 940323_123519. It is refreshed only after a
     * successful time parse.
     */
    public String date_time_filename;
    public String nmea_time;
    public static SimpleDateFormat ggaTime = new SimpleDateFormat("HHMMSS.SSS");

    /**
     * Any exception, such as a missing field index or a bad number, is caught at the end and
     * logged. Processing then stops midway, and fields set before the failure keep their new
     * values.
     */
    public void update(String nmeaString, Long systemtime_nanos) {
        try {
            String cleaned = nmeaString.replaceAll("[\r\n]", "").trim();

            String[] parts = cleaned.split(",");

            // $GNRMC,hhmmss.sss,A,ddmm.mmmmm,N,dddmm.mmmmm,E,speed,track,ddmmyy,,,A*hh
            if (parts[0].contains("RMC")) {
                // contains is used rather than equals, so any talker prefix such as GP or GN
                // matches. The date is at index 9.
                String time = parts[1];
                String date = parts[9];
                updateDateTime(time, date);

                String latitude = parts[3];
                String northing = parts[4];
                String longitude = parts[5];
                String easting = parts[6];
                updatePosition(latitude, northing, longitude, easting);

                String speed = parts[7];
                updateSpeed(speed);

                String track = parts[8];
                updateHeading(track);
            }

            // $GPGGA,092725.00,4717.11399,N,00833.91590,E,1,08,1.01,499.6,M,48.0,M,,*5B
            else if (parts[0].contains("GGA")) {
                // Quality is parsed through double and then truncated. It must be set before the
                // timestamp check below reads it.
                this.quality = (int)Double.parseDouble(parts[6]);
                this.number_of_sattelites = Integer.parseInt(parts[7]);
                this.hdop = Double.parseDouble(parts[8]);
                // Only a sentence that reports a fix moves the timestamp, so it reflects the last
                // fix rather than the last GGA.
                if (this.quality > 0) this.timestamp = systemtime_nanos;

                Log.d(this.getClass().getCanonicalName(), "Quality: " + this.quality + " Sattelites: " + this.number_of_sattelites + " hdop: " + this.hdop);
                Log.d(this.getClass().getCanonicalName(), nmeaString);

                // GGA carries no speed or date. Its position fields sit one index earlier than in
                // RMC.
                String latitude = parts[2];
                String northing = parts[3];
                String longitude = parts[4];
                String easting = parts[5];
                updatePosition(latitude, northing, longitude, easting);
            }

            // $PRDID,6,-2,349.31*76
            else if (parts[0].contains("PRDID")) {
                // updateOrientation has no try block of its own. An unparsable pitch or roll
                // therefore aborts here, and the heading is not updated.
                String pitch = parts[1];
                String roll = parts[2];
                updateOrientation(pitch, roll);

                String heading = parts[3].split("\\*")[0];
                updateHeading(heading);
            }

        } catch (Exception e) {
            Logger.error(logtag, "Failed to update GPS state from string: " + nmeaString);
            Logger.error(logtag, e.getMessage() + "");
        }
    }

    /**
     * Date and time are concatenated and parsed with ddMMyyHHmmss. For example, 230394 plus 123519
     * gives 23 Mar 1994 12:35:19 in the default time zone.
     */
    public void updateDateTime(String time, String date) {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy HHmmss.SSS z");

        // With an empty date, the ddMMyy token of the current datetime is reused, so a time-only
        // RMC keeps the previously known day.
        if (date.length() == 0) {
            date = format.format(datetime).split(" ")[0];
        }

        if (time.length() == 0) return;

        try {
            format = new SimpleDateFormat("ddMMyyHHmmss");
            // This is stored before parsing, so it is set even when the parse then fails.
            this.nmea_time = time;
            datetime = format.parse(date + time);

            // now update the filename datetime representation
            this.date_time_filename = new SimpleDateFormat("yyMMdd_HHmmss", Locale.getDefault()).format(datetime);

        } catch (ParseException e) {
            Logger.warning(logtag, "Error parsing time: " + e);
        }
    }

    /**
     * Both coordinates must be non-empty, otherwise both reset to 0.0. On a parse error the
     * latitude may already be updated while the longitude keeps its old value.
     */
    public void updatePosition(String latitude, String northing, String longitude, String easting) {
        if (latitude.length() > 0 && longitude.length() > 0) {
            try {
                this.latitude = parseCoordinate(latitude, northing);
                this.longitude = parseCoordinate(longitude, easting);

            } catch (Exception e) {
                Logger.debug(logtag, "Error parsing position: " + e);
            }
        } else {
            this.latitude = 0.0;
            this.longitude = 0.0;
        }
    }

    public void updateSpeed(String speed) {
        updateSpeed(speed, "N");
    }

    /**
     * An empty or unparsable speed keeps the previous value. Only unit N, in any case, converts by
     * 1.852; any other unit stores the number as is.
     */
    public void updateSpeed(String speed, String unit) {
        if (speed.length() > 0) {
            try {
                this.speed = Double.parseDouble(speed);

                if (unit.toUpperCase().equals("N")) {
                    this.speed *= 1.852;
                }
            } catch (Exception e) {
                Logger.error(logtag, "Error parsing speed.");
            }
        }
    }

    public void updateOrientation(String pitch, String roll) {
        updateOrientation(Double.parseDouble(pitch), Double.parseDouble(roll));
    }

    public void updateOrientation(Double pitch, Double roll) {
        this.pitch = pitch;
        this.roll = roll;
    }

    /**
     * Both an empty heading and a parse error leave the heading at its last value.
     */
    public void updateHeading(String heading) {
        if (heading.length() > 0) {
            try {
                updateHeading(Double.parseDouble(heading));
            } catch (Exception e) {
                Logger.error(logtag, "Error parsing heading." + e);
            }
        }
    }

    public void updateHeading(Double heading) {
        this.heading = heading;
    }

    public boolean hasGpsFix() {
        return this.quality > 0.0;
    }

    /**
     * Splits at two digits before the decimal point. 4717.11399 gives 47 + 17.11399/60 =
     * 47.285233. S or W negates the result, and a value without a point throws, which the caller
     * catches.
     */
    private double parseCoordinate(String coordinate, String direction) {
        int minutesPosition = coordinate.lastIndexOf('.') - 2;
        double decimalMinutes = Double.parseDouble(coordinate.substring(minutesPosition));
        double decimalDegrees = Double.parseDouble(coordinate.substring(0, minutesPosition)) + (decimalMinutes / 60.0d);
        if (direction.toUpperCase().contains("S") || direction.toUpperCase().contains("W")) decimalDegrees *= -1.0d;
        return decimalDegrees;
    }

    /**
     * XORs each character after an optional leading $ up to the first * or the end, returning
     * uppercase hex. For example, $AB* gives 0x41 ^ 0x42 = 3, which is padded to 03.
     */
    public static String checksum(String strInput) {
        if (strInput.startsWith("$")) {
            strInput = strInput.substring(1, strInput.length());
        }

        int starPos = strInput.indexOf('*');
        if (starPos == -1) starPos = strInput.length();

        int checksum = 0;
        for (int i = 0; i < starPos; i++) {
            checksum = checksum ^ strInput.charAt(i);
        }

        String result = Integer.toHexString(checksum);

        if (result.length() == 1) {
            result = "0" + result;
        }

        return result.toUpperCase();
    }
}
