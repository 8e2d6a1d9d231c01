/*
 * Carries a payload under the data key alongside the sender and recipient ids, and offers views of
 * it as text or as bytes. The setters store either a String or a byte array, and getDataBytes also
 * accepts an ArrayList of Integer values held in the map. getDataBytes, getDataString and
 * getByteCount each check the runtime type of the stored object and branch on it.
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import nl.zendefen.core.utils.Text;

public class DataMessage extends MessageBase
{
    public static final String KEY_DATA = "data";

    public DataMessage(Map<String, Object> backingMap)
    {
        super(backingMap);
    }

    public DataMessage(String sender, String recipient)
    {
        super(sender, recipient);
    }

    public Object getData()
    {
        return data.get(KEY_DATA);
    }

    /**
     * Every element must be an Integer, or the cast throws ClassCastException; byteValue keeps
     * only the low eight bits, so 200 becomes -56 and 256 becomes 0.
     */
    private static byte[] arrayListToBytes(ArrayList list)
    {
        final int length = list.size();
        final byte[] bytes = new byte[length];

        for (int i = 0; i < length; ++i)
        {
            bytes[i] = ((Integer) list.get(i)).byteValue();
        }

        return bytes;
    }

    /**
     * Get the data as a byte array. If the data is stored as a string, its UTF-8 encoding is returned.
     *
     * @return The message data as bytes, if any, otherwise null.
     */
    public byte[] getDataBytes()
    {
        final Object dataObject = getData();
        if (dataObject == null)
           return null;

        if (dataObject instanceof String)
        {
            final String dataString = (String) dataObject;
            return dataString.getBytes(StandardCharsets.UTF_8);
        }
        else if (dataObject instanceof byte[])
        {
            // The stored array itself is returned, so writing into it changes the message payload.
            return (byte[]) dataObject;
        }
        else if (dataObject instanceof ArrayList)
        {
            return arrayListToBytes((ArrayList) dataObject);
        }
        else
        {
            throw new IllegalArgumentException("Data object is neither a byte array nor a string!");
        }
    }

    public String getDataString()
    {
        final Object dataObject = getData();
        if (dataObject == null)
            return null;

        // Binary payloads are rejected here rather than decoded; getDataBytes handles those.
        if (dataObject instanceof String)
        {
            return (String) dataObject;
        }
        else
            throw new IllegalArgumentException("Data object is not a string!");
    }

    public int getByteCount()
    {
        final Object dataObject = getData();
        if (dataObject == null)
           return 0;

        if (dataObject instanceof byte[])
        {
            return ((byte[]) dataObject).length;
        }
        else if (dataObject instanceof String)
        {
            return (int) Text.getByteCount((String) dataObject);
        }
        else if (dataObject instanceof ArrayList)
        {
            return ((ArrayList) dataObject).size();
        }
        else
        {
            return 0; // TODO: Other object types?
        }
    }

    public void setData(byte[] bytes)
    {
        setOrNullify(KEY_DATA, bytes);
    }

    public void setData(String string)
    {
        setOrNullify(KEY_DATA, string);
    }

    /**
     * Only a stored byte array counts as binary, so an ArrayList payload gives false here even
     * though getDataBytes can convert it.
     */
    public boolean isBinary()
    {
        return getData() instanceof byte[];
    }

    public boolean isTextual()
    {
        return getData() instanceof String;
    }
}
