/*
 * Encodes the latest GPS location and accelerometer and gyroscope readings as little-endian camm
 * samples of types 6, 3 and 2, packed into one buffer per encodeData call. The submit methods only
 * store inputs: one pending location and one event per sensor type. encodeData first sums the
 * sizes of the samples it will write and allocates exactly that much. It then writes each pending
 * sample and discards it, so every input appears in at most one buffer. The private helpers turn
 * numbers into little-endian bytes using reused scratch arrays.
 */
package nl.zendefen.multimedia.metadata;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Objects;

import nl.zendefen.core.timing.UtcTime;

public class CammTrackEncoder implements IMetadataEncoder {
    /**
     * One format shared by all instances, holding only the MIME type.
     */
    private static final MediaFormat format;

    static {
        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "application/gyro");
    }

    private Location location;
    /**
     * Bearing in radians from the latest location that had one; -1 means none yet, which makes
     * encodeData write zero velocities.
     */
    private float lastBearing = -1f;
    private double timestamp_millis = -1;
    private long pts = -1;

    /**
     * A newer event of the same type replaces the older one, and encodeData removes each entry it
     * writes.
     */
    private HashMap<Integer, SensorEvent> sensor_events = new HashMap<>();

    // Byte buffers for (binary) data conversion.
    private final byte[] mBitToLittleShortBuffer = new byte[2]; // 16-bits
    /**
     * Each helper returns its scratch array, which the next call overwrites, so the bytes must be
     * copied, as ByteBuffer.put does, before the same helper is called again.
     */
    private final byte[] mBitToLittleIntBuffer = new byte[4]; // 32-bits
    private final byte[] mBitToLittleFloatBuffer = new byte[4]; // 32-bits
    private final byte[] mBitToLittleDoubleBuffer = new byte[8]; // 64-bits

    /**
     * Converts 16-bit short value (Big-endian) to a little endian byte array.
     *
     * @param value The input
     * @return The byte[] output
     */
    private byte[] BitToLittleShort(short value) {
        // Lowest byte first: 0x0102 becomes {0x02, 0x01}.
        mBitToLittleShortBuffer[1] = (byte) (value >> 8);
        mBitToLittleShortBuffer[0] = (byte) value;
        return mBitToLittleShortBuffer;
    }

    /**
     * Converts 32-bit int value (Big-endian) to a little endian byte array.
     *
     * @param value The input
     * @return The byte[] output
     */
    private byte[] BitToLittleInt(int value) {
        mBitToLittleIntBuffer[3] = (byte) (value >> 24);
        mBitToLittleIntBuffer[2] = (byte) (value >> 16);
        mBitToLittleIntBuffer[1] = (byte) (value >> 8);
        mBitToLittleIntBuffer[0] = (byte) value;
        return mBitToLittleIntBuffer;
    }

    /**
     * Converts 32-bit float value (Big-endian) to a little endian byte array.
     *
     * @param value The input
     * @return The byte[] output
     */
    private byte[] BitToLittleFloat(float value) {
        // The IEEE 754 bit pattern is split, not the numeric value: 1.0f has bits 0x3F800000 and
        // becomes {0x00, 0x00, 0x80, 0x3F}.
        int intbits = Float.floatToIntBits(value);
        mBitToLittleFloatBuffer[3] = (byte) (intbits >> 24);
        mBitToLittleFloatBuffer[2] = (byte) (intbits >> 16);
        mBitToLittleFloatBuffer[1] = (byte) (intbits >> 8);
        mBitToLittleFloatBuffer[0] = (byte) intbits;
        return mBitToLittleFloatBuffer;
    }

    /**
     * Converts 64-bit double value (Big-endian) to a little endian byte array.
     *
     * @param value The input
     * @return The byte[] output
     */
    private byte[] BitToLittleDouble(double value) {
        long longbits = Double.doubleToLongBits(value);
        mBitToLittleDoubleBuffer[7] = (byte) (longbits >> 56);
        mBitToLittleDoubleBuffer[6] = (byte) (longbits >> 48);
        mBitToLittleDoubleBuffer[5] = (byte) (longbits >> 40);
        mBitToLittleDoubleBuffer[4] = (byte) (longbits >> 32);
        mBitToLittleDoubleBuffer[3] = (byte) (longbits >> 24);
        mBitToLittleDoubleBuffer[2] = (byte) (longbits >> 16);
        mBitToLittleDoubleBuffer[1] = (byte) (longbits >> 8);
        mBitToLittleDoubleBuffer[0] = (byte) longbits;
        return mBitToLittleDoubleBuffer;
    }

    @Override
    public MediaFormat getMediaFormat() {
        return format;
    }

    @Override
    public void submitTimestampMillisUTC(double timestamp_millis_unix) {
        this.timestamp_millis = timestamp_millis_unix;
    }

    @Override
    public void submitLocation(Location location) {
        // A null location clears any pending one, so no GPS sample is written.
        this.location = location;
    }

    @Override
    public void submitSensorEvent(SensorEvent event) {
        Objects.requireNonNull(event);
        this.sensor_events.put(event.sensor.getType(), event);
    }

    @Override
    public void setPTSMicros(long pts) {
        this.pts = pts;
    }

    @Override
    public boolean feedLabpanoData() {
        // True asks for this encoder's data to be fed to the (Lab)pano metadata path as well.
        return true;
    }

    @Override
    public ByteBuffer encodeData() {
        // Compute the required buffer size.
        // We also make sure that tags with missing or unknown data is not written.
        int payloadSize = 0;

        // Sizes match what is written below. A GPS sample has 4 header bytes, an 8-byte time, a
        // 4-byte fix type, two 8-byte coordinates and seven 4-byte floats, 60 in all. Each sensor
        // sample has 4 header bytes plus three floats, 16 in all. A location plus an accelerometer
        // event therefore needs 76 bytes.
        if (location != null)
            payloadSize += 60; // Location information present

        if (sensor_events.containsKey(Sensor.TYPE_ACCELEROMETER))
            payloadSize += 4 * 4; // 4 X (32-bits) fields

        if (sensor_events.containsKey(Sensor.TYPE_GYROSCOPE))
            payloadSize += 4 * 4; // 4 X (32-bits) fields

        // Bail out if we have nothing to write.
        if (payloadSize == 0) {
            // Null signals that there is nothing to write, as the interface allows.
            return null;
        }

        // Create new ByteBuffer
        ByteBuffer buffer = ByteBuffer.allocate(payloadSize);

        // Per GPS location write camm6
        if (location != null) {

            // Write sample count=0 V=0 padding=0
            buffer.putShort((short) 0);

            // Write type=6
            buffer.put(BitToLittleShort((short) 6));

            // Write time relative to GPS time epoch
            double posix_gps_time;

            // Example: currentTimeMillis 1,000,000 and elapsedRealtime 400,000 put boot at Unix
            // second 600; a location taken 50 s after boot then gives 650 before the epoch and
            // leap-second shifts.
            posix_gps_time = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000.0;  // Unix time of boot
            posix_gps_time += location.getElapsedRealtimeNanos() / 1e9;                             // Add the location time since boot
            posix_gps_time -= UtcTime.GPS_EPOCH_UNIX_MILLIS / 1000.0;                              // Offset UNIX epoch to GPS epoch
            posix_gps_time += UtcTime.DEFAULT_GPS_UTC_LEAP_SECONDS;                                 // Take leap seconds into account (18 leap seconds).

            buffer.put(BitToLittleDouble(posix_gps_time));

            // Write remaining type=6 fields
            buffer.put(BitToLittleInt(3));                              // GPS Fix type: 3D.
            buffer.put(BitToLittleDouble(location.getLatitude()));      // GPS Latitude
            buffer.put(BitToLittleDouble(location.getLongitude()));     // GPS Longitude
            // Altitude is narrowed from double to float to fit the 4-byte field.
            buffer.put(BitToLittleFloat((float) location.getAltitude()));
            buffer.put(BitToLittleFloat(location.getAccuracy()));                // Horizontal Accuracy
            buffer.put(BitToLittleFloat(location.getAccuracy()));                // Vertical Accuracy
            float speed = location.getSpeed();

            // Check if we have bearing or not.
            float bearing = lastBearing;
            // When this location has no bearing, the last known bearing is reused to split the
            // speed.
            if (location.hasBearing()) {
                // Example: 90 degrees becomes pi/2, so the east component below is the full speed
                // and the north component about zero.
                bearing = location.getBearing() / 180f * (float) Math.PI;  // Convert degrees to radians
                lastBearing = bearing;
            }

            // Bearing runs clockwise from north, hence sine for east and cosine for north; a
            // negative value remains only before any location has had a bearing.
            buffer.put(BitToLittleFloat((bearing >= 0) ? speed * (float) Math.sin(bearing) : 0f));  // GPS East velocity
            buffer.put(BitToLittleFloat((bearing >= 0) ? speed * (float) Math.cos(bearing) : 0f));  // GPS North velocity
            buffer.put(BitToLittleFloat(0f));                                       // GPS Vertical velocity
            buffer.put(BitToLittleFloat(0f));                                       // Speed accuracy

            // Invalidate the location since we've written a sample for it.
            // We don't want to write it more than once.
            location = null;
        }

        // Per accelerometer write camm3
        if (sensor_events.containsKey(Sensor.TYPE_ACCELEROMETER)) {
            // Removing the entry right away keeps this event out of later buffers.
            SensorEvent event = Objects.requireNonNull(sensor_events.get(Sensor.TYPE_ACCELEROMETER));
            sensor_events.remove(Sensor.TYPE_ACCELEROMETER);

            // Axes are written as x, -z, y, so the second field holds the negated z axis and the
            // third holds y.
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            // Write sample count=0 V=0 padding=0
            buffer.putShort((short) 0);

            buffer.put(BitToLittleShort((short) 3));    // Type=3
            buffer.put(BitToLittleFloat(x));
            buffer.put(BitToLittleFloat(-z));
            buffer.put(BitToLittleFloat(y));
        }

        if (sensor_events.containsKey(Sensor.TYPE_GYROSCOPE)) {
            // Same one-time use and x, -z, y order as the accelerometer sample.
            SensorEvent event = Objects.requireNonNull(sensor_events.get(Sensor.TYPE_GYROSCOPE));
            sensor_events.remove(Sensor.TYPE_GYROSCOPE);

            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            // Write sample count=0 V=0 padding=0
            buffer.putShort((short) 0);

            // Write type=2
            buffer.put(BitToLittleShort((short) 2));
            buffer.put(BitToLittleFloat(x));
            buffer.put(BitToLittleFloat(-z));
            buffer.put(BitToLittleFloat(y));
        }

        // Finished
        return buffer;
    }
}
