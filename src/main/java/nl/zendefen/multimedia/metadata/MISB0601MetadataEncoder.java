/*
 * Builds one MISB ST 0601 KLV message per encodeData call with the jmisb library, combining fixed
 * text from MISB0601Config with the latest submitted location and timestamps. The constructor
 * rejects a config whose image CRS, mission name or platform callsign is null, since those three
 * tags are always written. Each submitted value serves one message only: the location is cleared
 * and both timestamps revert to -1 after encoding. A message built without fresh input therefore
 * carries no position and uses the current wall-clock time.
 */
package nl.zendefen.multimedia.metadata;

import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import nl.zendefen.core.metadata.misb0601.MISB0601Config;

import org.jmisb.api.klv.st0601.EventStartTimeUtc;
import org.jmisb.api.klv.st0601.IUasDatalinkValue;
import org.jmisb.api.klv.st0601.PrecisionTimeStamp;
import org.jmisb.api.klv.st0601.SensorLatitude;
import org.jmisb.api.klv.st0601.SensorLongitude;
import org.jmisb.api.klv.st0601.UasDatalinkMessage;
import org.jmisb.api.klv.st0601.UasDatalinkString;
import org.jmisb.api.klv.st0601.UasDatalinkTag;

public class MISB0601MetadataEncoder implements IMetadataEncoder {
    private static final MediaFormat format;
    /**
     * Latest event per sensor type, replaced when a newer one of the same type arrives.
     */
    private HashMap<Integer, SensorEvent> sensorEvents = new HashMap<>();
    private Location location;

    static {
        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "meta/x-klv");
    }

    private MISB0601Config staticData = null;
    /**
     * This field and frame_time_micros_utc use -1, or any value at or below 0, to mean not
     * submitted since the last message.
     */
    private double timestamp_unix_millis = -1;
    private long ptsMicros = -1;
    private long frame_time_micros_utc = -1;

    public MISB0601MetadataEncoder(MISB0601Config config) {
        this.staticData = Objects.requireNonNull(config);
        Objects.requireNonNull(config.getImageCRS(), "Image CRS must not be null!");
        Objects.requireNonNull(config.getMissionName(), "Mission name must not be null!");
        Objects.requireNonNull(config.getPlatformCallsign(), "Platform callsign must not be null!");
    }

    @Override
    public MediaFormat getMediaFormat() {
        return format;
    }

    @Override
    public void submitTimestampMillisUTC(double timestamp_millis_unix) {
        this.timestamp_unix_millis = timestamp_millis_unix;
    }

    @Override
    public void submitLocation(Location location) {
        this.location = location;
    }

    @Override
    public void submitSensorEvent(SensorEvent event) {
        Objects.requireNonNull(event);
        this.sensorEvents.put(event.sensor.getType(), event);
    }

    @Override
    public void setPTSMicros(long ptsMicros) {
        this.ptsMicros = ptsMicros;
    }

    @Override
    public void submitFrameTimeMicrosUTC(long frame_time_micros_utc) {
        this.frame_time_micros_utc = frame_time_micros_utc;
    }

    @Override
    public boolean feedLabpanoData() {
        return false;
    }

    @Override
    public ByteBuffer encodeData() {
        // Prepare message
        SortedMap<UasDatalinkTag, IUasDatalinkValue> tagValueMap = new TreeMap<>();

        // Mission Name & Platform Call Sign
        tagValueMap.put(UasDatalinkTag.MissionId, new UasDatalinkString("Mission ID", staticData.getMissionName()));
        tagValueMap.put(UasDatalinkTag.PlatformCallSign, new UasDatalinkString("Platform Call Sign", staticData.getPlatformCallsign()));

        // Image CRS
        tagValueMap.put(UasDatalinkTag.ImageCoordinateSystem, new UasDatalinkString("Image Coordinate System", staticData.getImageCRS()));

        // Optional data
        String imageSourceSensor = staticData.getImageSourceSensor();
        // Optional config strings become tags only when non-null, so a message carries between
        // three and six text tags.
        if (imageSourceSensor != null) {
            tagValueMap.put(UasDatalinkTag.ImageSourceSensor, new UasDatalinkString("Image Source Sensor", imageSourceSensor));
        }

        String platformDesignation = staticData.getPlatformDesignation();
        if (platformDesignation != null) {
            tagValueMap.put(UasDatalinkTag.PlatformDesignation, new UasDatalinkString("Platform Designation", platformDesignation));
        }

        String platformTailNumber = staticData.getPlatformTailNumber();
        if (platformTailNumber != null) {
            tagValueMap.put(UasDatalinkTag.PlatformTailNumber, new UasDatalinkString("Platform Tail Number", platformTailNumber));
        }

        // Dynamic data
        if (location != null) {
            // Only latitude and longitude are taken from the location.
            tagValueMap.put(UasDatalinkTag.SensorLongitude, new SensorLongitude(location.getLongitude()));
            tagValueMap.put(UasDatalinkTag.SensorLatitude, new SensorLatitude(location.getLatitude()));

            location = null; // invalidate
        }

        // A timestamp at or below 0 counts as missing and is replaced by the current time.
        if (this.timestamp_unix_millis <= 0) {
            this.timestamp_unix_millis = System.currentTimeMillis();
        }

        // EventStartTimeUtc takes microseconds: 1,000.5 ms becomes 1,000,500, keeping the fraction
        // of the millisecond.
        tagValueMap.put(UasDatalinkTag.EventStartTimeUtc, new EventStartTimeUtc((long) (this.timestamp_unix_millis * 1000.0)));
        // Reset so the next message uses either a fresh submission or the current time.
        this.timestamp_unix_millis = -1;

        // Present frame time in microseconds (for highest accuracy).
        long timestamp_micros = this.frame_time_micros_utc;

        // The fallback has only millisecond resolution, e.g. 2,500 ms becomes 2,500,000 µs.
        if (timestamp_micros <= 0) {
            timestamp_micros = (System.currentTimeMillis() * 1000L);
        }

        tagValueMap.put(UasDatalinkTag.PrecisionTimeStamp, new PrecisionTimeStamp(timestamp_micros));
        this.frame_time_micros_utc = -1;

        // Encode message
        UasDatalinkMessage uasDatalinkMessage = new UasDatalinkMessage(tagValueMap);
        // The TreeMap hands the tags over in sorted tag order; frameMessage(false) returns the
        // framed bytes, which wrap exposes without copying.
        return ByteBuffer.wrap(uasDatalinkMessage.frameMessage(false));
    }
}
