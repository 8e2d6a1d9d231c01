/*
 * Describes one decoded frame: its type name, byte length, validity check and backing ByteBuffer.
 */
package nl.zendefen.core.parsing;

import java.nio.ByteBuffer;

public interface IFrame {

    public String getFrameType();
    public int getFrameLengthBytes();
    public void assertValid() throws Exception;
    public ByteBuffer getBuffer();
}
