/*
 * Checks Text's trimming by a set of characters and ContentDisposition's split of a header value
 * into key-value pairs.
 */
package nl.zendefen.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import nl.zendefen.core.io.network.http.core.headers.ContentDisposition;
import nl.zendefen.core.io.network.http.core.headers.ContentDisposition.KeyValuePair;

import org.junit.Test;

public class TextTest {

    @Test
    public void trimsByCharacterSet() {
        assertEquals("$SMD,1", Text.trimEnd("$SMD,1\r\n", "\r\n"));
        // The characters are a set, not a sequence: "\n\r\r" goes although it is neither in the
        // order given nor of the same length.
        assertEquals("$SMD,1", Text.trimEnd("$SMD,1\n\r\r", "\r\n"));
        assertEquals("txt", Text.trimStart(".txt", "."));
        // A string made only of trimmed characters ends up empty.
        assertEquals("", Text.trimStart("..", "."));
    }

    @Test
    public void contentDispositionReadsQuotedAndPlainValues() {
        // Five parts give four pairs: the leading attachment gives none, the ';' inside double
        // quotes doesn't split, single quotes are removed too, and a bare hidden gets a null
        // value.
        List<KeyValuePair> pairs = ContentDisposition.parsePropertyStringsFromHeaderValue(
                "attachment; filename=\"my; file.txt\";  size=10; hidden; name='a b'");
        assertEquals(4, pairs.size());
        assertEquals("filename", pairs.get(0).key);
        assertEquals("my; file.txt", pairs.get(0).value);
        assertEquals("size", pairs.get(1).key);
        assertEquals("10", pairs.get(1).value);
        assertEquals("hidden", pairs.get(2).key);
        assertNull(pairs.get(2).value);
        assertEquals("a b", pairs.get(3).value);
    }
}
