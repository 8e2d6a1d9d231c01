/*
 * Checks that the encoder's packet, parsed back with jmisb, carries the submitted location, event
 * time, frame time and the config's mission id. It also checks that a second encode with no new
 * submissions carries no position and a precision time from the current clock.
 */
package nl.zendefen.multimedia.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.nio.ByteBuffer;

import nl.zendefen.core.metadata.misb0601.MISB0601Config;

import org.jmisb.api.klv.st0601.EventStartTimeUtc;
import org.jmisb.api.klv.st0601.PrecisionTimeStamp;
import org.jmisb.api.klv.st0601.SensorLatitude;
import org.jmisb.api.klv.st0601.SensorLongitude;
import org.jmisb.api.klv.st0601.UasDatalinkMessage;
import org.jmisb.api.klv.st0601.UasDatalinkString;
import org.jmisb.api.klv.st0601.UasDatalinkTag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MISB0601MetadataEncoderTest {

    /**
     * Copies the bytes from the buffer's position to its limit into an array for jmisb, which
     * moves the buffer's position to its limit.
     */
    private static UasDatalinkMessage parse(ByteBuffer packet) throws Exception {
        byte[] bytes = new byte[packet.remaining()];
        packet.get(bytes);
        return new UasDatalinkMessage(bytes);
    }

    @Test
    public void packetParsesBackWithPositionAndTimes() throws Exception {
        MISB0601Config config = new MISB0601Config("Pano", "Mission 7", "SMD-1");
        MISB0601MetadataEncoder encoder = new MISB0601MetadataEncoder(config);
        Location location = new Location("test");
        location.setLatitude(52.0907);
        location.setLongitude(5.1214);
        encoder.submitLocation(location);
        // A fractional millisecond: 1700000000123.5 ms is expected back as 1700000000123500 µs in
        // the event start time, so the half millisecond survives as 500 µs.
        encoder.submitTimestampMillisUTC(1700000000123.5);
        encoder.submitFrameTimeMicrosUTC(1700000000200001L);

        UasDatalinkMessage message = parse(encoder.encodeData());

        assertEquals(52.0907, ((SensorLatitude) message.getField(UasDatalinkTag.SensorLatitude)).getDegrees(), 1e-6);
        assertEquals(5.1214, ((SensorLongitude) message.getField(UasDatalinkTag.SensorLongitude)).getDegrees(), 1e-6);
        assertEquals(1700000000123500L, ((EventStartTimeUtc) message.getField(UasDatalinkTag.EventStartTimeUtc)).getMicroseconds());
        assertEquals(1700000000200001L, ((PrecisionTimeStamp) message.getField(UasDatalinkTag.PrecisionTimeStamp)).getMicroseconds());
        // Of the three config values, only the second is checked here, as the message's mission
        // id.
        assertEquals("Mission 7", ((UasDatalinkString) message.getField(UasDatalinkTag.MissionId)).getValue());

        // each submission serves one message: the next carries no position and the current time
        long before = System.currentTimeMillis() * 1000L;
        UasDatalinkMessage next = parse(encoder.encodeData());
        assertFalse(next.getIdentifiers().contains(UasDatalinkTag.SensorLatitude));
        // The clock was read in milliseconds and scaled by 1000 to match the stamp's microseconds,
        // so any stamp taken at or after that moment passes.
        assertTrue(((PrecisionTimeStamp) next.getField(UasDatalinkTag.PrecisionTimeStamp)).getMicroseconds() >= before);
    }
}
