/*
 * Holds the GPS position, NMEA and system timing snapshot taken when a recording starts. It is
 * serialized under the hyphenated keys given by the SerializedName annotations. Compared with
 * RecordingEndInfo, it adds an NMEA time, a start time, two most-recent-nanos readings and a
 * function-start value. Each field is set and read only through its accessor pair, with no
 * conversion, validation or defaults beyond Java's own.
 */
package nl.zendefen.smartpano.mms.recordingmanifest;

import com.google.gson.annotations.SerializedName;

import nl.zendefen.core.utils.json.SerializableBase;

public class RecordingStartInfo extends SerializableBase {
    /**
     * Position is stored as text, so its format and precision come entirely from the caller.
     */
    @SerializedName("gps-latitude")
    private String gps_latitude;

    @SerializedName("gps-longitude")
    private String gps_longitude;

    /**
     * This is kept apart from gps_time. Each is written under its own key, and neither is derived
     * from the other here.
     */
    @SerializedName("nmea-time")
    private String nmea_time;

    @SerializedName("gps-time")
    private String gps_time;

    /**
     * The start time is a plain string under mms-start-time, with no format enforced.
     */
    @SerializedName("mms-start-time")
    private String mms_start_time;

    @SerializedName("lastgps-nanotime")
    private String lastgps_nanotime;

    /**
     * The seconds fields are primitive doubles and read as 0.0 when never set, while the String
     * fields stay null.
     */
    @SerializedName("last-gps-update-seconds")
    private double last_gps_update_seconds;

    @SerializedName("last-externalgps-nanotime")
    private String last_externalgps_nanotime;

    /**
     * This key is spelled last-external-gps-update-seconds, which differs from the matching key in
     * RecordingEndInfo, so consumers must not assume the two sections share key names.
     */
    @SerializedName("last-external-gps-update-seconds")
    private double last_external_gps_update_seconds;

    /**
     * The nf and sf readings are independent keys, and nothing in this class links or compares
     * them.
     */
    @SerializedName("nf-gps-most-recent-nanos")
    private String nf_gps_most_recent_nanos;

    @SerializedName("sf-gps-most-recent-nanos")
    private String sf_gps_most_recent_nanos;

    /**
     * System nanotime is stored as a string, like the other nanosecond values, so no numeric range
     * or overflow check applies.
     */
    @SerializedName("system-nanotime-now")
    private String system_nanotime_now;

    @SerializedName("function-start")
    private String function_start;

    /**
     * Gets the gps latitude
     * @return  gps latitude
     */
    public String getGpsLatitude() {
        return gps_latitude;
    }

    /**
     * sets the gps latitude
     * @param gps_latitude the latitude in string format
     */
    public void setGpsLatitude(String gps_latitude) {
        this.gps_latitude = gps_latitude;
    }

    /**
     * gets the gps longitude
     * @return longitude
     */
    public String getGpsLongitude() {
        return gps_longitude;
    }

    /**
     * sets the gps longitude
     * @param gps_longitude The longitude
     */
    public void setGpsLongitude(String gps_longitude) {
        this.gps_longitude = gps_longitude;
    }


    /**
     * Gets the nmea_time
     * @return nmea_time
     */
    public String getNmeaTime() {
        return nmea_time;
    }

    /**
     * sets the nmea_time
     * @param nmea_time the nmea_time
     */
    public void setNmeaTime(String nmea_time) {
        this.nmea_time = nmea_time;
    }


    /**
     * gets the gps_time
     * @return gps_time
     */
    public String getGpsTime() {
        return gps_time;
    }

    /**
     * sets the gps_time
     * @param gps_time the gps_time
     */
    public void setGpsTime(String gps_time) {
        this.gps_time = gps_time;
    }

    /**
     * The string is stored and returned unchanged under the key mms-start-time.
     */
    public String getMMSStartTime() {
        return mms_start_time;
    }

    public void setMMSStartTime(String mms_start_time) {
        this.mms_start_time = mms_start_time;
    }

    /**
     * gets the lastgps_nanotime
     * @return lastgps_nanotime
     */
    public String getLastGpsNanotime() {
        return lastgps_nanotime;
    }

    /**
     * sets the lastgps_nanotime
     * @param lastgps_nanotime the lastgps_nanotime
     */
    public void setLastGpsNanotime(String lastgps_nanotime) {
        this.lastgps_nanotime = lastgps_nanotime;
    }

    /**
     * gets the last_gps_update_seconds
     * @return last_gps_update_seconds
     */
    public double getLastGpsUpdateSeconds() {
        return last_gps_update_seconds;
    }

    /**
     * sets the last_gps_update_seconds
     * @param last_gps_update_seconds the last_gps_update_seconds
     */
    public void setLastGpsUpdateSeconds(double last_gps_update_seconds) {
        this.last_gps_update_seconds = last_gps_update_seconds;
    }

    /**
     * gets the last_externalgps_nanotime
     * @return last_externalgps_nanotime
     */
    public String getLastExternalGpsNanotime() {
        return last_externalgps_nanotime;
    }

    /**
     * sets the last_externalgps_nanotime
     * @param last_externalgps_nanotime the last_externalgps_nanotime
     */
    public void setLastExternalGpsNanotime(String last_externalgps_nanotime) {
        this.last_externalgps_nanotime = last_externalgps_nanotime;
    }

    /**
     * gets the last_external_gps_update_seconds
     * @return last_external_gps_update_seconds
     */
    public double getLastExternalGpsUpdateSeconds() {
        return last_external_gps_update_seconds;
    }

    /**
     * sets the last_external_gps_update_seconds
     * @param last_external_gps_update_seconds the last_external_gps_update_seconds
     */
    public void setLastExternalGpsUpdateSeconds(double last_external_gps_update_seconds) {
        this.last_external_gps_update_seconds = last_external_gps_update_seconds;
    }

    /**
     * Accessor for nf-gps-most-recent-nanos. Like the other nanotime fields, it holds a string.
     */
    public String getNfGpsMostRecentNanos() { return nf_gps_most_recent_nanos;}

    public void setNfGpsMostRecentNanos(String nf_gps_most_recent_nanos) {
        this.nf_gps_most_recent_nanos = nf_gps_most_recent_nanos;
    }
    /**
     * These method names drop the Gps part, but the value still serializes under
     * sf-gps-most-recent-nanos.
     */
    public String getSfMostRecentNanos() { return sf_gps_most_recent_nanos;}

    public void setSfMostRecentNanos(String sf_gps_most_recent_nanos) {
        this.sf_gps_most_recent_nanos = sf_gps_most_recent_nanos;
    }

    /**
     * gets the system_nanotime_now
     * @return system_nanotime_now
     */
    public String getSystemNanotimeNow() {
        return system_nanotime_now;
    }

    /**
     * sets the system_nanotime_now
     * @param system_nanotime_now the system_nanotime_now
     */
    public void setSystemNanotimeNow(String system_nanotime_now) {
        this.system_nanotime_now = system_nanotime_now;
    }

    /**
     * Written under function-start. No format is checked, so the caller decides what the string
     * holds.
     */
    public String getFunctionStart() {
        return function_start;
    }

    public void setFunctionStart(String function_start) {
        this.function_start = function_start;
    }
}
