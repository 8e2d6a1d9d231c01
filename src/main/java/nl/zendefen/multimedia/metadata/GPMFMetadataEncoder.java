/*
 * Produces GPMF metadata through a native library loaded once for the class, holding a native
 * writer context and one GPS stream registered in it. The constructor creates both and throws if
 * either handle comes back 0. UTC times and locations either go to the native stream as soon as
 * they are submitted or, in overwrite mode (the field's default), are only remembered and written
 * again on every encodeData call just before the payload is fetched. Sensor events and PTS are
 * ignored, and finalize frees the context.
 */
package nl.zendefen.multimedia.metadata;

import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Objects;

public class GPMFMetadataEncoder implements IMetadataEncoder {
    public static final String logtag = "GPMFMetadataEncoder";
    private static final MediaFormat format;
    /**
     * Slots inside a sample array; writeGPSSamples lays out each GPS sample as latitude,
     * longitude, altitude, 2D speed and 3D speed, following these GPS indices.
     */
    public static final int SAMPLE_INDEX_ACCEL_LEFTRIGHT = 1;
    public static final int SAMPLE_INDEX_ACCEL_UPDOWN = 0;
    public static final int SAMPLE_INDEX_ACCEL_BACKFORWARD = 2;
    public static final int SAMPLE_INDEX_GYRO_X = 1;
    public static final int SAMPLE_INDEX_GYRO_Y = 2;
    public static final int SAMPLE_INDEX_GYRO_Z = 0;
    public static final int SAMPLE_INDEX_GPS_LATITUDE = 0;
    public static final int SAMPLE_INDEX_GPS_LONGITUDE = 1;
    public static final int SAMPLE_INDEX_GPS_SPEED_3D = 4;
    public static final int SAMPLE_INDEX_GPS_SPEED_2D = 3;
    public static final int SAMPLE_INDEX_GPS_ALTITUDE = 2;

    private boolean overwriteData = true;
    /**
     * Passed to every writeGPSUTCTime call.
     */
    private boolean strip_utc_subseconds = false;

    /**
     * Native handles, with 0 meaning none; finalize sets hWriter back to 0 after deleting the
     * context.
     */
    private long hWriter = 0;
    private long hStreamGPS = 0;

    /**
     * Stays 0 until a time is submitted, and encodeData reads 0 as no time known.
     */
    private double lastUTCTimeMillis;
    private Location lastLocation;

    @Override
    public void setPTSMicros(long ptsMicros) {
        // Not implemented
    }

    @Override
    public void submitSensorEvent(SensorEvent event) {
        // Not implemented
    }

    @Override
    public boolean feedLabpanoData() {
        return false; // Not needed
    }

    static {
        // Must load before any native method runs; if it cannot load, class initialization fails.
        System.loadLibrary("SmdMuxing");

        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "application/x-gpmf");
    }

    public GPMFMetadataEncoder(String deviceName) {
        this(deviceName, true);
    }

    public GPMFMetadataEncoder(String deviceName, boolean overwriteData) {
        Objects.requireNonNull(deviceName);
        this.overwriteData = overwriteData;

        hWriter = createContext();

        if (hWriter == 0) {
            throw new RuntimeException("Failed to create GPMFMetadataEncoder! createContext returned 0!");
        } else {
            // The overwrite argument goes to the native GPS stream registration.
            hStreamGPS = registerGPSSensor(hWriter, deviceName, overwriteData);

            if (hStreamGPS == 0) {
                throw new RuntimeException("Failed to create GPMFMetadataSensor! registerGPSSensor returned 0!");
            }
        }
    }

    @Override
    public MediaFormat getMediaFormat() {
        return format;
    }

    @Override
    public void submitTimestampMillisUTC(double timestamp_millis_unix) {
        lastUTCTimeMillis = timestamp_millis_unix;

        // Outside overwrite mode the time is written at once instead of at the next encodeData.
        if (!overwriteData)
            writeGPSUTCTime(hStreamGPS, timestamp_millis_unix / 1000.0, strip_utc_subseconds);
    }

    @Override
    public void submitLocation(Location location) {
        Objects.requireNonNull(location);
        lastLocation = location;

        if (!overwriteData)
            writeGPSSamples(new Location[]{location});
    }

    private void writeGPSSamples(Location[] locations) {
        Objects.requireNonNull(locations);
        float[][] samples = new float[locations.length][];

        for (int i = 0; i < locations.length; i++) {
            Location location = locations[i];
            // Example: latitude 52.0, longitude 4.3, altitude 10 m and no speed give {52.0, 4.3,
            // 10.0, 0, 0}; a missing altitude or speed stays 0, and the 3D speed slot is always 0.
            samples[i] = new float[]{
                    (float) location.getLatitude(), (float) location.getLongitude(), 0.0f, 0.0f, 0.0f
            };

            if (location.hasAltitude()) {
                samples[i][SAMPLE_INDEX_GPS_ALTITUDE] = (float) location.getAltitude();
            }

            if (location.hasSpeed()) {
                samples[i][SAMPLE_INDEX_GPS_SPEED_2D] = location.getSpeed();
            }
        }

        writeGPSSamples(hStreamGPS, samples);
    }

    @Override
    public ByteBuffer encodeData() {
        // In overwrite mode, the last known UTC time and location are written on every call.
        if (overwriteData) {
            // Copy the internally stored data to the context, if it is there.
            if (lastUTCTimeMillis != 0) {
                // Milliseconds become seconds here, e.g. 1500 ms becomes 1.5.
                writeGPSUTCTime(hStreamGPS, lastUTCTimeMillis / 1000.0, strip_utc_subseconds);
            }

            if (lastLocation != null) {
                // The same last location is written on each call until a newer one is submitted.
                writeGPSSamples(new Location[]{lastLocation});
            }
        }

        // A null payload means nothing to write and is passed on as null.
        final byte[] data = getPayload(hWriter);

        if (data == null) {
            return null;
        }
        return ByteBuffer.wrap(data);
    }

    @Override
    protected void finalize() {
        if (hWriter != 0) {
            deleteContext(hWriter);
        }
        hWriter = 0;
    }

    private native long createContext();

    private native void deleteContext(long handle);

    private native byte[] getPayload(long handle);

    private native long registerGPSSensor(long handle, String device_name, boolean overwrite_gps);

    private native long registerAccelSensor(long handle, String device_name, boolean overwrite_data);

    private native long registerGyroSensor(long handle, String device_name, boolean overwrite_data);

    private native void writeGPSSamples(long handle, float[][] samples);

    private native void writeAccelSamples(long handle, int[][] samples);

    private native void writeGyroSamples(long handle, int[][] samples);

    private native void writeGPSUTCTime(long handle, double timeUTCSeconds, boolean strip_subseconds);

    public boolean getOverwriteData() {
        return overwriteData;
    }

    public void setOverwriteData(boolean overwrite) {
        overwriteData = overwrite;
    }

    public boolean getStripSubseconds() {
        return strip_utc_subseconds;
    }

    public void setStripSubseconds(boolean strip) {
        strip_utc_subseconds = strip;
    }
}
