/*
 * Holds one GGA position fix as an array of text fields and converts between those fields and
 * typed values. Setters check their input and write fixed-format Locale.ENGLISH text into the
 * inherited dataparts array at the OFFSET_ constants; getters parse that text back on every call
 * and throw on empty or malformed parts. makeEmpty builds a message whose fields are all empty
 * strings, which the setters or the two bulk updaters, setFromSensorFused and setFromNonFused,
 * then fill. Latitude and longitude are split into an unsigned degrees-and-minutes part and a
 * separate sign part, so both must be set before the position can be read back.
 */
package nl.zendefen.core.nmea.messages;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import nl.zendefen.core.nmea.enums.GPSQuality;
import nl.zendefen.core.nmea.enums.LatitudeSign;
import nl.zendefen.core.nmea.enums.LongitudeSign;
import nl.zendefen.core.nmea.enums.Unit;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;

public class GGAMessage extends NMEAMessage {
    public static final String SENTENCE = "GGA";
    /**
     * This is the size of the array makeEmpty builds; the OFFSET_ constants below index into it,
     * from 0 to 13.
     */
    public static final int DATAPARTS_COUNT = 14;

    public static final int OFFSET_TIME_UTC = 0;
    public static final int OFFSET_LATITUDE_DM = 1;
    public static final int OFFSET_LATITUDE_SIGN = 2;
    public static final int OFFSET_LONGITUDE_DM = 3;
    public static final int OFFSET_LONGITUDE_SIGN = 4;
    public static final int OFFSET_GPS_QUALITY = 5;
    public static final int OFFSET_NUM_SATELLITES = 6;
    public static final int OFFSET_DOP_HORIZONTAL = 7;
    public static final int OFFSET_ANTENNA_ALTITUDE_MSL = 8;
    public static final int OFFSET_ANTENNA_ALTITUDE_UNIT = 9;
    public static final int OFFSET_UNDULATION = 10;
    public static final int OFFSET_UNDULATION_UNIT = 11;
    public static final int OFFSET_CORRECTION_DATA_AGE_SEC = 12;
    public static final int OFFSET_DIFF_BASE_STATION_ID = 13;

    public GGAMessage(String[] parts, String talker) {
        super(talker, SENTENCE, parts);
    }

    public static GGAMessage makeEmpty(String talker) {
        // A null or empty talker is rejected. Every part starts as an empty string, so the getters
        // that parse a part throw until the matching setter has run.
        if (talker == null || talker.isEmpty()) throw new IllegalArgumentException("A talker is required!");
        String[] parts = new String[DATAPARTS_COUNT];
        Arrays.fill(parts, "");
        return new GGAMessage(parts, talker);
    }

    /**
     * Shared by the latitude and longitude setters to render only the fractional minutes, with up
     * to six digits after a leading point; for example, 0.5 becomes ".5". Locale.ENGLISH keeps the
     * separator a point.
     */
    private static DecimalFormat minute_fraction_formatter =
            new DecimalFormat(".######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    /**
     * Sets the UTC time, in the given 24-hour time format.
     */
    public void setUTCTime(byte hour, byte minute, float second) {
        // Every argument is checked before any formatting, so a rejected call leaves the stored
        // time unchanged.
        if (hour < 0 || hour > 24) throw new IllegalArgumentException("Hour out of range!");
        if (minute < 0 || minute >= 60) throw new IllegalArgumentException("Minute out of range!");
        if (second < 0f || second >= 60f) throw new IllegalArgumentException("Seconds out of range!");

        // Seconds keep at most two fractional digits. For example, hour 9, minute 5 and second
        // 7.25f give whole_sec 7, the fraction ".25" and the text "090507.25".
        DecimalFormat f = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        // Rounded to whole hundredths first, so a fraction that rounds up can't add a digit;
        // 59.999 stays in the minute as 59.99.
        int centis = Math.min(Math.round(second * 100f), 5999);
        int whole_sec = centis / 100;

        String seconds_fraction = f.format((centis % 100) / 100d);
        if (!seconds_fraction.startsWith(".")) seconds_fraction = "";
        String result_time = String.format(Locale.ENGLISH,
                "%02d%02d%02d%s", hour, minute, whole_sec, seconds_fraction);

        this.dataparts[OFFSET_TIME_UTC] = result_time;
    }

    public String getUTCTimeString() {
        return this.dataparts[OFFSET_TIME_UTC];
    }

    public int getTimeOfDaySeconds() {
        String time = getUTCTimeString();
        // Only the first six characters are read, as HHMMSS, and any fraction is dropped, so
        // "090507.25" yields 9*3600 + 5*60 + 7 = 32707; a part shorter than six characters throws.
        return Byte.parseByte(time.substring(0, 2)) * 3600
                + Byte.parseByte(time.substring(2, 4)) * 60
                + Byte.parseByte(time.substring(4, 6));
    }

    /**
     * Encodes the latitude into the NMEA text format, meaning degrees and decimal minutes (DM). Remember to set the sign also!
     */
    public void setLatitudeDMAbsolute(byte degrees, double minutes) {
        if (degrees < 0 || degrees > 90) throw new IllegalArgumentException("Degrees out of range!");
        if (minutes < 0d || minutes >= 60d) throw new IllegalArgumentException("Minues out of range!");

        // The whole minutes and their fraction are formatted separately, so degrees and whole
        // minutes stay zero-padded to two digits each; for example, 52 degrees and 22.5 minutes
        // give "5222.5".
        String minutes_fraction = minute_fraction_formatter.format(minutes - (int) minutes);
        if (!minutes_fraction.startsWith(".")) minutes_fraction = "";

        String result = String.format(Locale.ENGLISH, "%02d%02d%s",
                degrees, (int) minutes, minutes_fraction);
        this.dataparts[OFFSET_LATITUDE_DM] = result;
    }

    /**
     * Encodes <code>latitude</code> into the NMEA text format (DM), and sets the sign to match the sign of the double.
     */
    public void setLatitudeDegrees(double latitude) {
        if (latitude < -90d || latitude > 90d) throw new IllegalArgumentException("Latitude out of range!");

        // The sign is written before the magnitude, and zero counts as North. For example, 52.375
        // sets North, deg 52 and minutes 0.375*60 = 22.5, which is stored as "5222.5".
        this.setLatitudeSign((latitude >= 0d) ? LatitudeSign.North : LatitudeSign.South);

        latitude = Math.abs(latitude);
        // After Math.abs, the byte cast truncates to the whole-degree part, which the range check
        // keeps within 0..90.
        byte deg = (byte) latitude;
        double minutes = (latitude - (double) deg) * 60d;
        this.setLatitudeDMAbsolute(deg, minutes);
    }

    /**
     * Returns the latitude in the text form <code>DDMM.MMMMM</code> (degrees and decimal minutes), or null.
     */
    public String getLatitudeDMUnsignedText() {
        return this.dataparts[OFFSET_LATITUDE_DM];
    }

    /**
     * Returns the latitude sign of this GGA message.
     */
    public LatitudeSign getLatitudeSign() {
        // Only the first character of the sign part is used; an empty part makes charAt throw
        // StringIndexOutOfBoundsException.
        return LatitudeSign.fromChar(this.dataparts[OFFSET_LATITUDE_SIGN].charAt(0));
    }

    /**
     * Returns the latitude in the double format of decimal degrees, negative when <code>getLatitudeSign()</code>
     * is <code>LatitudeSign.South</code>.
     */
    public double getLatitudeDegrees() {
        String latitude_text = this.getLatitudeDMUnsignedText();
        // Fewer than four characters cannot hold two degree digits plus minutes, so the method
        // throws instead of parsing.
        if (latitude_text == null || latitude_text.length() < 4)
            throw new IllegalArgumentException(
                    "Latitude degrees must consist of at least four characters!");

        char deg_part[] = new char[]{
                latitude_text.charAt(0), latitude_text.charAt(1)
        };
        // The first two characters are degrees and the rest is decimal minutes: "5222.5" gives 52
        // + 22.5/60 = 52.375, which is negated when the sign is South.
        double deg = Integer.parseInt(new String(deg_part)) +
                Double.parseDouble(latitude_text.substring(2)) / 60d;
        return ((this.getLatitudeSign() == LatitudeSign.South) ? -deg : deg);
    }

    /**
     * Sets the latitude sign.
     */
    public void setLatitudeSign(LatitudeSign sign) {
        this.dataparts[OFFSET_LATITUDE_SIGN] = String.valueOf(sign.sign);
    }

    /**
     * Encodes the longitude into the NMEA text format, meaning degrees and decimal minutes (DM). Remember to set the sign also!
     */
    public void setLongitudeDMAbsolute(short degrees, double minutes) {
        if (degrees < 0 || degrees > 180)
            throw new IllegalArgumentException("Degrees out of range!");
        if (minutes < 0d || minutes >= 60d)
            throw new IllegalArgumentException("Minutes out of range!");

        String minutes_fraction = minute_fraction_formatter.format(minutes - (int) minutes);
        if (!minutes_fraction.startsWith(".")) minutes_fraction = "";
        // Longitude degrees are padded to three digits; for example, 4 degrees and 7.5 minutes
        // give "00407.5".
        String result = String.format(Locale.ENGLISH, "%03d%02d%s",
                degrees, (int) minutes, minutes_fraction);
        this.dataparts[OFFSET_LONGITUDE_DM] = result;
    }

    /**
     * Encodes <code>longitude</code> into the NMEA text format (DM), and sets the sign
     * to match the sign of the double.
     */
    public void setLongitudeDegrees(double longitude) {
        if (longitude < -180d || longitude > 180d)
            throw new IllegalArgumentException("Longitude out of range!");

        // As with latitude, zero counts as East. For example, -4.125 sets West, deg 4 and minutes
        // 0.125*60 = 7.5.
        this.setLongitudeSign((longitude >= 0.0) ? LongitudeSign.East : LongitudeSign.West);
        longitude = Math.abs(longitude);
        short deg = (short) longitude;
        this.setLongitudeDMAbsolute(deg, (longitude - (double) deg) * 60d);
    }

    /**
     * Sets the longitude sign.
     */
    public void setLongitudeSign(LongitudeSign sign) {
        this.dataparts[OFFSET_LONGITUDE_SIGN] = String.valueOf(sign.sign);
    }

    /**
     * Returns the longitude sign.
     */
    public LongitudeSign getLongitudeSign() {
        return LongitudeSign.fromChar(this.dataparts[OFFSET_LONGITUDE_SIGN].charAt(0));
    }

    /**
     * Returns the longitude in the text form DDDMM.MMMMM (degrees and decimal minutes), or null, with the sign
     * always positive. The actual sign is available by getLongitudeSign().
     */
    public String getLongitudeDMUnsignedText() {
        return dataparts[OFFSET_LONGITUDE_DM];
    }

    /**
     * Returns the longitude in the double format of decimal degrees, negative when <code>getLongitudeSign()</code>
     * is <code>LongitudeSign.West</code>.
     */
    public double getLongitudeDegrees() {
        String longitude_text = this.getLongitudeDMUnsignedText();
        if (longitude_text == null || longitude_text.length() < 5) throw new IllegalArgumentException(
                "Longitude text must be at least five characters!");

        // The first three characters are degrees: "00407.5" parses as 4 + 7.5/60 = 4.125, returned
        // as -4.125 when the sign is West.
        char deg_part[] = new char[]{
                longitude_text.charAt(0), longitude_text.charAt(1), longitude_text.charAt(2)
        };
        double deg = Integer.parseInt(new String(deg_part)) +
                Double.parseDouble(longitude_text.substring(3)) / 60d;

        return ((this.getLongitudeSign() == LongitudeSign.West) ? -deg : deg);
    }

    /**
     * Returns the quality of the GPS solution, as in its positioning mode.
     */
    public GPSQuality getGPSQuality() {
        // The part is parsed as a byte before GPSQuality.fromByte maps it, so an empty part or a
        // value above 127 throws NumberFormatException.
        return GPSQuality.fromByte(Byte.parseByte(dataparts[OFFSET_GPS_QUALITY]));
    }

    /**
     * Sets the quality of the GPS solution, as in its positioning mode.
     */
    public void setGPSQuality(GPSQuality quality) {
        dataparts[OFFSET_GPS_QUALITY] = Integer.toString(quality.value);
    }

    /**
     * Returns the number of satellites used in the GPS solution.
     */
    public int getNumberOfSatellites() {
        // Like the other numeric getters, this parses on each call and throws
        // NumberFormatException when the part is empty, as it is after makeEmpty.
        return Integer.parseInt(dataparts[OFFSET_NUM_SATELLITES]);
    }

    /**
     * Sets the number of satellites used in the GPS solution to the given value.
     */
    public void setNumberOfSatellites(int number) {
        if (number < 0) throw new IllegalArgumentException("Cannot set number of satellites lower than zero!");
        dataparts[OFFSET_NUM_SATELLITES] = Integer.toString(number);
    }

    /**
     * Returns the horizontal dilution of precision, as a float.
     */
    public float getDOPHorizontal() {
        return Float.parseFloat(dataparts[OFFSET_DOP_HORIZONTAL]);
    }

    /**
     * Sets the horizontal dilution of precision to the given value.
     */
    public void setDOPHorizontal(float hdop) {
        if (hdop < 0f) throw new IllegalArgumentException("HDOP out of range!");
        // The value is rounded to one decimal; for example, 0.84f is stored as "0.8".
        String result = String.format(Locale.ENGLISH, "%.1f", hdop);
        dataparts[OFFSET_DOP_HORIZONTAL] = result;
    }

    /**
     * Returns the antenna altitude above Mean Sea Level, in units given by getAntennaAltitudeUnit().
     */
    public double getAntennaAltitudeMSL() {
        return Double.parseDouble(this.dataparts[OFFSET_ANTENNA_ALTITUDE_MSL]);
    }

    /**
     * Sets the antenna altitude above Mean Sea Level.
     */
    public void setAntennaAltitudeMSL(double alt) {
        // Stored with two decimals and no range check, so negative altitudes are accepted; for
        // example, 3.5 becomes "3.50".
        String result = String.format(Locale.ENGLISH, "%.2f", alt);
        this.dataparts[OFFSET_ANTENNA_ALTITUDE_MSL] = result;
    }

    /**
     * Returns the 'Unit' instance that matches the unit with which the antenna altitude is expressed.
     */
    public Unit getAntennaAltitudeUnit() {
        // An empty unit part makes charAt throw, the same as with the sign getters.
        return Unit.fromChar(dataparts[OFFSET_ANTENNA_ALTITUDE_UNIT].charAt(0));
    }

    /**
     * Sets the 'Unit' instance that matches the unit with which the antenna altitude is expressed.
     */
    public void setAntennaAltitudeUnit(Unit unit) {
        this.dataparts[OFFSET_ANTENNA_ALTITUDE_UNIT] = String.valueOf(unit.indicator);
    }

    /**
     * Returns the undulation above the ellipsoid, in the units indicated by <code>getUndulationUnit()</code>.
     */
    public float getUndulation() {
        return Float.parseFloat(this.dataparts[OFFSET_UNDULATION]);
    }

    /**
     * Sets the undulation above the ellipsoid, in the units indicated by <code>getUndulationUnit()</code>.
     */
    public void setUndulation(float value) {
        // Two decimals with no range check, so the negative differences that setFromNonFused can
        // compute are stored as they are.
        String result = String.format(Locale.ENGLISH, "%.2f", value);
        this.dataparts[OFFSET_UNDULATION] = result;
    }

    /**
     * Returns the `Unit` instance indicating the unit with which the undulation is expressed.
     */
    public Unit getUndulationUnit() {
        return Unit.fromChar(this.dataparts[OFFSET_UNDULATION_UNIT].charAt(0));
    }

    /**
     * Sets the `Unit` instance indicating the unit with which the undulation is expressed.
     */
    public void setUndulationUnit(Unit unit) {
        this.dataparts[OFFSET_UNDULATION_UNIT] = String.valueOf(unit.indicator);
    }

    /**
     * Sets the correction data age in seconds.
     */
    public void setCorrectionDataAgeSec(byte value) {
        // Limited to 0..99 seconds and written without padding.
        if (value < 0 || value > 99)
            throw new IllegalArgumentException("Correction data age out of range!");
        this.dataparts[OFFSET_CORRECTION_DATA_AGE_SEC] = String.format(Locale.ENGLISH, "%d", value);
    }

    /**
     * Sets the differential base station ID.
     */
    public void setDifferentialBaseStationID(int value) {
        // There is no range check; any int, including a negative one, is written as plain decimal.
        this.dataparts[OFFSET_DIFF_BASE_STATION_ID] = String.format(Locale.ENGLISH, "%d", value);
    }

    /**
     * Overwrites time, longitude, latitude and MSL altitude from the packet and sets both units to
     * meters; quality, satellite count, HDOP and the undulation value keep their previous text. If
     * a setter throws partway, the fields set before it stay updated.
     */
    public void setFromSensorFused(SFMessage packet) {
        if (packet == null)
            throw new IllegalArgumentException("Cannot update GGA sentence from null SF Packet!");

        this.setUTCTime(packet.getHour(), packet.getMinute(), packet.getSecond());
        this.setLongitudeDegrees(packet.getLongitudeDegrees());
        this.setLatitudeDegrees(packet.getLatitudeDegrees());
        this.setAntennaAltitudeMSL(packet.getAltitudeMSL());

        this.setAntennaAltitudeUnit(Unit.METERS);
        this.setUndulationUnit(Unit.METERS);
    }

    /**
     * Copies only the fields the packet reports as present, with each getHasField check guarding
     * the getter beside it, so absent fields keep their previous text. The units are always set to
     * meters.
     */
    public void setFromNonFused(NFMessage packet, boolean updateTimeAndPosition) {
        if (packet == null)
            throw new IllegalArgumentException("Cannot update GGA sentence from null NonFusedPacket!");

        this.setUndulationUnit(Unit.METERS);
        this.setAntennaAltitudeUnit(Unit.METERS);

        if (packet.getHasField(22))
            this.setDOPHorizontal(packet.getDillutionOfPrecisionHorizontal());
        if (packet.getHasField(NFMessage.FIELDOFFSET_NUMBER_OF_SATELLITES))
            this.setNumberOfSatellites(packet.getNumberOfSatellites());

        // Both types stay 0 when their field is absent, which leads to NoFix below.
        byte solution_type = 0, fix_type = 0;
        if (packet.getHasField(NFMessage.FIELDOFFSET_FIX_TYPE)) {
            fix_type = packet.getFixType().value;
        }
        if (packet.getHasField(NFMessage.FIELDOFFSET_CARRIER_PHASE_RANGE_SOLUTION)) {
            solution_type = packet.getCarrierPhaseRangeSolution().value;
        }

        GPSQuality quality = GPSQuality.NoFix;
        // A solution type of 1 or 2 takes precedence over the fix type. Otherwise fix type 1 maps
        // to dead reckoning, 2 or 3 to single point and 4 to pseudo-range differential, while 0, 5
        // or any other value leaves NoFix.
        if (solution_type == 1) {
            quality = GPSQuality.RTKFloatingAmbiguity;
        } else if (solution_type == 2) {
            quality = GPSQuality.RTKFixedAmbiguity;
        } else {
            if (fix_type != 0) {
                if (fix_type == 1)
                    quality = GPSQuality.DeadReckoningMode;
                else if (fix_type == 2 || fix_type == 3) // SPS and PPS
                    quality = GPSQuality.SinglePoint;
                else if (fix_type == 4)
                    quality = GPSQuality.PseudoRangeDifferential;
                else if (fix_type == 5) // Manual input
                    quality = GPSQuality.NoFix;
            } else {
                quality = GPSQuality.NoFix;
            }
        }
        this.setGPSQuality(quality);

        // Calculate undulation as difference in geoidal height (MSL) and ellipsoidic height (ellipsoid)
        if (packet.getHasField(NFMessage.FIELDOFFSET_HEIGHT_ABOVE_MSL_METERS) && packet.getHasField(NFMessage.FIELDOFFSET_HEIGHT_ABOVE_ELLIPSOID_METERS)) {
            // For example, an ellipsoid height of 50.0 m and an MSL height of 5.0 m give 45.0,
            // stored as "45.00".
            float msl_height = packet.getHeightAboveMSLMeters();
            this.setUndulation(packet.getHeightAboveEllipsoidMeters() - msl_height);
        }

        // When this is false, only quality, HDOP, satellite count, units and undulation can
        // change; time, position and MSL altitude are left untouched.
        if (updateTimeAndPosition) {
            if (packet.getHasTime())
                this.setUTCTime(packet.getHour(), packet.getMinute(), packet.getSecond());
            if (packet.getHasField(NFMessage.FIELDOFFSET_LONGITUDE_DEGREES))
                this.setLongitudeDegrees(packet.getLongitudeDegrees());
            if (packet.getHasField(NFMessage.FIELDOFFSET_LATITUDE_DEGREES))
                this.setLatitudeDegrees(packet.getLatitudeDegrees());
            if (packet.getHasField(NFMessage.FIELDOFFSET_HEIGHT_ABOVE_MSL_METERS))
                this.setAntennaAltitudeMSL(packet.getHeightAboveMSLMeters());
        }
    }
}
