/*
 * Common contract for stream parsers: attach an InputStream with an ownership flag, call parse
 * repeatedly, then stop or close.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;

import nl.zendefen.core.parsing.exceptions.FrameParserException;

public interface IStreamParser extends AutoCloseable {
    void setStream(InputStream stream, boolean transferOwnership);
    int parse() throws IOException, FrameParserException;
    void requestStop();
}
