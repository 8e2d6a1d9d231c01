/*
 * Carries the GPS position, time and timing snapshot taken when a recording stops, as a
 * JSON-serialized bean. The SerializedName annotations fix the hyphenated JSON keys, so renaming a
 * Java field leaves the output unchanged but editing an annotation does not. Values pass through
 * the setters and getters with no conversion or checks.
 */
package nl.zendefen.smartpano.mms.recordingmanifest;

import com.google.gson.annotations.SerializedName;

import nl.zendefen.core.utils.json.SerializableBase;

public class RecordingEndInfo extends SerializableBase {
    @SerializedName("gps-latitude")
    private String gps_latitude;

    @SerializedName("gps-longitude")
    private String gps_longitude;

    @SerializedName("gps-time")
    private String gps_time;

    /**
     * Nanosecond readings are kept as strings, so the text the caller formats is stored unchanged.
     */
    @SerializedName("lastgps-nanotime")
    private String lastgps_nanotime;

    @SerializedName("last-externalgps-nanotime")
    private String last_externalgps_nanotime;

    /**
     * Unlike the nanotime strings, these seconds values are primitives and stay 0.0 when never
     * set.
     */
    @SerializedName("last-gps-update-seconds")
    private double last_gps_update_seconds;

    /**
     * This key is last-externalgps-update-seconds, while RecordingStartInfo uses
     * last-external-gps-update-seconds for its matching field. Readers must use the key that
     * matches each section.
     */
    @SerializedName("last-externalgps-update-seconds")
    private double last_external_gps_update_seconds;

    @SerializedName("system-nanotime-now")
    private String system_nanotime_now;

    public String getGpsLatitude() {
        return gps_latitude;
    }

    public void setGpsLatitude(String gps_latitude) {
        this.gps_latitude = gps_latitude;
    }

    public String getGpsLongitude() {
        return gps_longitude;
    }

    public void setGpsLongitude(String gps_longitude) {
        this.gps_longitude = gps_longitude;
    }

    public String getGpsTime() {
        return gps_time;
    }

    public void setGpsTime(String gps_time) {
        this.gps_time = gps_time;
    }

    public String getLastGpsNanotime() {
        return lastgps_nanotime;
    }

    public void setLastGpsNanotime(String lastgps_nanotime) {
        this.lastgps_nanotime = lastgps_nanotime;
    }

    public String getLastExternalGpsNanotime() {
        return last_externalgps_nanotime;
    }

    public void setLastExternalGpsNanotime(String last_externalgps_nanotime) {
        this.last_externalgps_nanotime = last_externalgps_nanotime;
    }

    public double getLastGpsUpdateSeconds() {
        return last_gps_update_seconds;
    }

    public void setLastGpsUpdateSeconds(double last_gps_update_seconds) {
        this.last_gps_update_seconds = last_gps_update_seconds;
    }

    public double getLastExternalGpsUpdateSeconds() {
        return last_external_gps_update_seconds;
    }

    public void setLastExternalGpsUpdateSeconds(double last_external_gps_update_seconds) {
        this.last_external_gps_update_seconds = last_external_gps_update_seconds;
    }

    public String getSystemNanotimeNow() {
        return system_nanotime_now;
    }

    public void setSystemNanotimeNow(String system_nanotime_now) {
        this.system_nanotime_now = system_nanotime_now;
    }
}
