/*
 * Starts the app with one UDP stream to a local socket and reads it back as MPEG-TS, rebuilding
 * KLV payloads and parsing MISB ST 0601 messages. It checks that a simulated device GPS fix
 * appears as sensor latitude and longitude, and that a hub PTZ move brings the node's pan to 90
 * and zoom to 1. KlvReceiver keeps its PID and partial payload across calls, so each poll from
 * idleUntil continues where the last stopped.
 */
package nl.zendefen.smartpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.function.Predicate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jmisb.api.klv.st0601.SensorLatitude;
import org.jmisb.api.klv.st0601.SensorLongitude;
import org.jmisb.api.klv.st0601.UasDatalinkMessage;
import org.jmisb.api.klv.st0601.UasDatalinkTag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A live stream of the config's video-streams: camera frames through the GLES tee, MPEG-TS over UDP. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The 16 bytes that must open a PES payload for its PID to be followed as the ST 0601 stream.
     */
    static final byte[] ST0601_KEY = {0x06, 0x0e, 0x2b, 0x34, 0x02, 0x0b, 0x01, 0x01, 0x0e, 0x01, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00};

    /** Reads the MPEG-TS datagrams of the stream and takes the MISB ST 0601 messages out of their KLV stream. */
    static final class KlvReceiver {
        final DatagramSocket udp;
        final byte[] buf = new byte[65536];
        int pid = -1;
        /**
         * Payload gathered so far for the current message; null when none is in progress.
         */
        ByteArrayOutputStream pes;
        UasDatalinkMessage last;

        KlvReceiver(DatagramSocket udp) throws Exception {
            this.udp = udp;
            // A 1 ms timeout makes receive give up almost at once when nothing is queued, so
            // received returns false to idleUntil instead of blocking the main looper.
            udp.setSoTimeout(1);
        }

        /** Takes in the datagrams that arrived; true once a message is there that satisfies the condition. */
        boolean received(Predicate<UasDatalinkMessage> condition) {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    // Each datagram holds whole 188-byte TS packets; a trailing part shorter than
                    // that is ignored.
                    for (int at = 0; at + 188 <= p.getLength(); at += 188)
                        if (packet(at) && condition.test(last)) return true;
                }
            } catch (SocketTimeoutException e) {
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** One TS packet; true when it completed a KLV message. */
        private boolean packet(int at) throws Exception {
            assertEquals(0x47, buf[at]);
            boolean start = (buf[at + 1] & 0x40) != 0;
            // The PID is the low 5 bits of the second byte and all 8 of the third, 13 bits in all.
            int packetPid = (buf[at + 1] & 0x1f) << 8 | buf[at + 2] & 0xff;
            // When bit 0x20 of the fourth byte marks an adaptation field, the payload starts after
            // its length byte plus that length; a length of 7 puts it at at + 12.
            int payload = at + 4 + ((buf[at + 3] & 0x20) != 0 ? 1 + (buf[at + 4] & 0xff) : 0);
            boolean complete = false;
            // A message is complete only when the next payload unit starts on the same PID, so the
            // newest message is reported one unit late.
            if (start && pes != null && packetPid == pid) {
                last = new UasDatalinkMessage(pes.toByteArray());
                pes = null;
                complete = true;
            }
            if (start && buf[payload] == 0 && buf[payload + 1] == 0 && buf[payload + 2] == 1) {
                // The PES header data length sits at offset 8 and that data follows offset 9, so
                // the KLV starts after it; a length of 5 puts it at payload + 14.
                int data = payload + 9 + (buf[payload + 8] & 0xff);
                if (Arrays.equals(Arrays.copyOfRange(buf, data, data + 16), ST0601_KEY)) {
                    pid = packetPid;
                    pes = new ByteArrayOutputStream();
                    // Takes the rest of this packet from the key on; continuation packets on the
                    // same PID append their whole payload below.
                    pes.write(buf, data, at + 188 - data);
                }
            } else if (pes != null && packetPid == pid) {
                pes.write(buf, payload, at + 188 - payload);
            }
            return complete;
        }
    }

    /** An axis of the node's position (x in degrees, zoom) as the hub asks it of the worker. */
    static double ptz(AppRun app, String axis) {
        try {
            return ((Number) ((Map<?, ?>) ((Map<?, ?>) app.hub.ptzStatus("cam1")).get("position")).get(axis)).doubleValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void streamCarriesTheGpsPositionAsKlvAndTheHubsPtzMovesItsCrop() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             AppRun app = AppRun.start(folder.getRoot().toPath(), "legacy-graphics", false, "recording-enable", false,
                     "video-streams", List.of(Map.of("stream_url", "udp://127.0.0.1:" + udp.getLocalPort(),
                             "metadata-format", "STANAG4609", "metadata-source", "InternalSensors",
                             "video-width", 640, "video-height", 320, "enable_ptz", true,
                             "ptz_node", Map.of("node_token", "cam1", "display_name", "Camera 1"))))) {
            assertTrue(app.registered());
            KlvReceiver stream = new KlvReceiver(udp);
            // Waits for any message at all, so the stream is known to be running before the fix is
            // given.
            assertTrue(app.idleUntil(() -> stream.received(klv -> true), 5000));
            // the device's GPS gives a position
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.0907);
            fix.setLongitude(5.1214);
            fix.setTime(System.currentTimeMillis());
            LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(location).simulateLocation(fix);
            assertTrue(app.idleUntil(() -> stream.received(klv -> klv.getField(UasDatalinkTag.SensorLatitude) != null), 5000));
            // received returns right after the condition held, so last is the message that carried
            // the latitude.
            UasDatalinkMessage st0601 = stream.last;
            assertEquals(52.0907, ((SensorLatitude) st0601.getField(UasDatalinkTag.SensorLatitude)).getDegrees(), 1e-6);
            assertEquals(5.1214, ((SensorLongitude) st0601.getField(UasDatalinkTag.SensorLongitude)).getDegrees(), 1e-6);

            // the hub's PTZ move on "/ptz" moves the stream's crop, frame by frame
            assertEquals(0.0, ptz(app, "x"), 0);
            app.hub.ptzMove("cam1", 90, 0, 1);
            // Polls the hub's status until the pan reaches 90, since the move is applied frame by
            // frame rather than at once.
            assertTrue(app.idleUntil(() -> ptz(app, "x") == 90, 5000));
            // the move ends at the asked zoom
            assertTrue(app.idleUntil(() -> ptz(app, "zoom") == 1, 5000));
        }
    }
}
