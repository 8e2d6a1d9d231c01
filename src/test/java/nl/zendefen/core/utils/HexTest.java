/*
 * Checks two hex readers: HexCommandsFile turns a description line followed by a line of spaced
 * hex bytes into one entry, and an NMEA sentence's hex checksum is read, written back unchanged
 * and refused when it doesn't match.
 */
package nl.zendefen.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import nl.zendefen.core.gps.ubx.configuration.HexCommandsFile;
import nl.zendefen.core.nmea.messages.NMEAMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric like the other tests that load the JNI stand-in: one class loader per JVM may hold it. */
@RunWith(RobolectricTestRunner.class)
public class HexTest {
    @Test
    public void spacedHexCommandsDecode() throws Exception {
        // The hex line has spaces before and after its bytes; getting exactly one entry with these
        // fourteen bytes shows the padding is dropped, and the text line becomes that entry's
        // description.
        String file = "Set the navigation rate to 10 Hz\n  B5 62 06 08 06 00 64 00 01 00 01 00 7A 12  \n";
        List<HexCommandsFile.Entry> entries = HexCommandsFile.parse(new BufferedReader(new StringReader(file))).getEntries();

        assertEquals(1, entries.size());
        assertEquals("Set the navigation rate to 10 Hz", entries.get(0).description);
        assertArrayEquals(new byte[]{(byte) 0xB5, 0x62, 0x06, 0x08, 0x06, 0x00, 0x64, 0x00, 0x01, 0x00, 0x01, 0x00, 0x7A, 0x12},
                entries.get(0).command_data);
    }

    @Test
    public void nmeaChecksumIsReadAndWrittenAsHex() throws Exception {
        String zda = "$GPZDA,201530.00,04,07,2002,00,00*60";
        // A round trip: toString(true) rebuilds the same sentence, checksum included.
        assertEquals(zda, NMEAMessage.parse(zda, true).toString(true));
        // The same sentence with its checksum's last digit changed is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NMEAMessage.parse("$GPZDA,201530.00,04,07,2002,00,00*61", true));
    }
}
