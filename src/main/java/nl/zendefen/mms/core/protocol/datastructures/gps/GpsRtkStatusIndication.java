/*
 * Wraps a GPS/RTK status map and exposes the fix, validity flags, RTK source, position and display
 * overrides through getters and setters that read and write the map directly. The nested
 * GpsPosition and RtkStatusOverride views share inner maps with the outer map. Changes made
 * through them therefore land in the same store that getBackingDataStore returns.
 * fixFromNmeaQuality turns an NMEA quality number into one of the FIX_ strings that setFix stores.
 */
package nl.zendefen.mms.core.protocol.datastructures.gps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.gps.WGS84;
import nl.zendefen.core.math.AngleUnit;

public class GpsRtkStatusIndication {

    /**
     * Key used by setFix and getFix; the FIX_ constants below are the values fixFromNmeaQuality
     * produces.
     */
    private static final String KEY_FIX = "fix";

    public static final String FIX_RTK_FIXED = "RTK_FIXED";
    public static final String FIX_RTK_FLOAT = "RTK_FLOAT";
    public static final String FIX_GPS = "GPS";
    public static final String FIX_DGPS = "DGPS";
    public static final String FIX_NONE = "NONE";
    public static final String FIX_PPP = "PPP";

    /**
     * Get fix type from the NMEA sentence quality (field 6 in GPGGA). This does NOT check validity flag!
     */
    public static String fixFromNmeaQuality(int quality) {
        // Starts at FIX_NONE so that negative qualities, which fall to the default branch, stay
        // NONE.
        String ret = FIX_NONE;
        switch (quality) {
            case 0:
                ret = FIX_NONE;
                break;
            case 9:    //  WAAS
            case 2:    //  DGPS, SPS
                ret = FIX_DGPS;
                break;
            case 5:    //  Float RTK
                ret = FIX_RTK_FLOAT;
                break;
            case 4:    //  Fixed RTK
                ret = FIX_RTK_FIXED;
                break;
            // Any other positive quality counts as plain GPS; for example 1, 3 and 6 all return
            // FIX_GPS.
            default:
                if (quality > 0) {
                    ret = FIX_GPS;
                }
                break;
        }
        return ret;
    }

    private static final String KEY_GPS_VALID = "gps";
    private static final String KEY_RTK_VALID = "rtk";
    private static final String KEY_RTK_TYPE = "type";
    private static final String KEY_POSITION = "position";
    private static final String KEY_OVERRIDES = "overrides";
    private static final String KEY_WORKER_ID = "worker_id";


    /**
     * Each constant carries the string written to the map, which can differ from its name:
     * TERRASTAR is stored as "TSTAR".
     */
    public static enum RTKType {
        NONE("NONE"),
        TERRASTAR("TSTAR"),
        LBAND("LBAND"),
        MQTT("MQTT"),
        NTRIP("NTRIP"),
        SBAS("SBAS");

        public final String value;

        RTKType(String value) {
            this.value = value;
        }

        /**
         * Compares against the stored strings ignoring case, so "tstar" yields TERRASTAR. An
         * unmatched string throws IllegalArgumentException, and null throws NullPointerException.
         */
        public static RTKType fromString(String value) {
            Objects.requireNonNull(value);
            RTKType[] values = values();
            for (RTKType val: values) {
                if (val.value.equalsIgnoreCase(value)) {
                    return val;
                }
            }
            throw new IllegalArgumentException("Bad RTKType string value!");
        }
    }

    /**
     * Inner class for gps position data
     */
    public static class GpsPosition {
        private static final String KEY_LONGITUDE = "longitude";
        private static final String KEY_LATITUDE = "latitude";
        private static final String KEY_HDOP = "dop_horizontal";
        private static final String KEY_PDOP = "dop_positional";
        private static final String KEY_VDOP = "dop_vertical";

        /**
         * Same map object as the outer indication's position entry, so the setters below update
         * the outer store.
         */
        private Map<String, Object> data;

        public GpsPosition(Map<String, Object> data) {
            this.data = Objects.requireNonNull(data);
        }


        public Double getLongitude() {
            return (Double) data.get(KEY_LONGITUDE);
        }

        public void setLongitude(double lon) {
            data.put(KEY_LONGITUDE, lon);
        }

        public Double getLatitude() {
            return (Double) data.get(KEY_LATITUDE);
        }

        public void setLatitude(double lat) {
            data.put(KEY_LATITUDE, lat);
        }

        public Double getHDOP() {
            return (Double) data.get(KEY_HDOP);
        }

        public void setHDOP(double dop){
            data.put(KEY_HDOP, dop);
        }

        public Double getVDOP() {
            return (Double) data.get(KEY_VDOP);
        }

        public void setVDOP(double vdop){
            data.put(KEY_VDOP, vdop);
        }

        public Double getPDOP() {
            return (Double) data.get(KEY_PDOP);
        }

        public void setPDOP(double pdop){
            data.put(KEY_PDOP, pdop);
        }

        /**
         * Check if the position is empty. At least lon and lat are required...
         */
        public boolean isEmpty(){
            // Missing DOP values do not make a position empty; only longitude and latitude count.
            return getLongitude() == null || getLatitude() == null;
        }

        public WGS84 toWGS84(){
            // Passes longitude first, then latitude, in degrees; check isEmpty first so that null
            // coordinates are not passed on.
            return new WGS84(AngleUnit.DEGREES, getLongitude(), getLatitude());
        }
    }

    //  class for describing the overriding of rtk status
    public static class RtkStatusOverride {
        private static final String KEY_TEXT_COLOR = "text_color";
        private static final String KEY_BACKGROUND_COLOR = "bg_color";
        private static final String KEY_STATUS = "status";

        private Map<String, Object> data;

        /**
         * Wraps the given map without copying it; the three-argument constructor starts from a
         * fresh empty map instead.
         */
        public RtkStatusOverride(Map<String, Object> data) {
            this.data = Objects.requireNonNull(data);
        }

        public RtkStatusOverride(String bgColor, String textColor, String status) {
            this(new HashMap<>());
            setTextColor(textColor);
            setBackgroundColor(bgColor);
            setStatus(status);
        }

        /**
         * A missing key and a stored null both give null, here and in the other two getters.
         */
        public String getBackgroundColor() {
            if (!data.containsKey(KEY_BACKGROUND_COLOR)) {
                return null;
            }
            return (String) data.get(KEY_BACKGROUND_COLOR);
        }

        public void setBackgroundColor(String hexColor) {
            data.put(KEY_BACKGROUND_COLOR, hexColor);
        }

        public String getTextColor() {
            if (!data.containsKey(KEY_TEXT_COLOR)) {
                return null;
            }
            return (String) data.get(KEY_TEXT_COLOR);
        }

        public void setTextColor(String hexColor) {
            data.put(KEY_TEXT_COLOR, hexColor);
        }

        public String getStatus() {
            if (!data.containsKey(KEY_STATUS)) {
                return null;
            }
            return (String) data.get(KEY_STATUS);
        }

        public void setStatus(String newStatus) {
            data.put(KEY_STATUS, newStatus);
        }
    }

    private Map<String, Object> data;

    public GpsRtkStatusIndication(Map<String,Object> data) {
        this.data = Objects.requireNonNull(data);
    }

    /**
     * Only the worker id is set at first: both flags read false, the RTK type reads NONE and the
     * fix reads null until they are set.
     */
    public GpsRtkStatusIndication(String workerId) {
        Objects.requireNonNull(workerId);
        this.data = new HashMap<>();
        setWorkerId(workerId);
    }

    /**
     * A missing or empty type reads as NONE, while any other unrecognised string throws through
     * fromString.
     */
    public RTKType getRTKType() {
        String val = (String) data.get(KEY_RTK_TYPE);
        if (val == null || val.isEmpty()) {
            return RTKType.NONE;
        }
        return RTKType.fromString(val);
    }

    /**
     * A null type is stored as NONE's string rather than leaving the key absent.
     */
    public void setRTKType(RTKType type) {
        if (type == null) {
            type = RTKType.NONE;
        }
        data.put(KEY_RTK_TYPE, type.value);
    }

    /**
     * Returns false when the key is missing or holds null; getHasGPS follows the same rule.
     */
    public boolean getHasRTK() {
        if (!data.containsKey(KEY_RTK_VALID)) {
            return false;
        }
        Boolean val = (Boolean) data.get(KEY_RTK_VALID);
        return val != null && val;
    }

    public void setHasRTK(boolean on) {
        data.put(KEY_RTK_VALID, on);
    }

    public boolean getHasGPS() {
        if (!data.containsKey(KEY_GPS_VALID)) {
            return false;
        }
        Boolean val = (Boolean) data.get(KEY_GPS_VALID);
        return val != null && val;
    }

    public void setHasGPS(boolean on) {
        data.put(KEY_GPS_VALID, on);
    }

    /**
     * Even a read stores an empty position map when none exists, so the key appears after the
     * first call. The returned view writes into that stored map.
     */
    public GpsPosition getPosition() {
        if (data.get(KEY_POSITION) == null) {
            data.put(KEY_POSITION, new HashMap<>());
        }
        return new GpsPosition((Map<String, Object>) data.get(KEY_POSITION));
    }

    public RtkStatusOverride getStatusOverride() {
        if (data.get(KEY_OVERRIDES) == null) {
            return null;
        }
        return new RtkStatusOverride((Map<String, Object>) data.get(KEY_OVERRIDES));
    }

    /**
     * Stores the override's own map, not a copy, so later edits to that override object show in
     * this indication. A null override puts a null value under the key instead of removing it.
     */
    public void setStatusOverride(RtkStatusOverride override) {
        Map<String, Object> o = null;
        if (override != null) {
            o = override.data;
        }
        data.put(KEY_OVERRIDES, o);
    }

    /**
     * Get fix type.
     */
    public String getFix() {
        // Uses toString, so a value of another type stored under the fix key still reads as text.
        Object val = data.get(KEY_FIX);
        if (val == null) {
            return null;
        }
        return val.toString();
    }

    /**
     * Set fix type. A null value removes it.
     */
    public void setFix(String fix) {
        // A null fix removes the key, unlike setStatusOverride, which stores null.
        if (fix == null) {
            data.remove(KEY_FIX);
        } else {
            data.put(KEY_FIX, fix);
        }
    }

    public String getWorkerId() {
        if (!data.containsKey(KEY_WORKER_ID)) {
            return null;
        }
        return (String) data.get(KEY_WORKER_ID);
    }

    public void setWorkerId(String new_id) {
        data.put(KEY_WORKER_ID, new_id);
    }

    /**
     * Returns the live map itself, so changes made through it affect this object and every nested
     * view.
     */
    public Map<String,Object> getBackingDataStore(){
        return data;
    }
}
