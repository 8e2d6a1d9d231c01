/*
 * Base for the RTK proxy message types: it holds one string-keyed map that every accessor reads
 * and writes, so each subclass is a typed view over that shared map. A key set to null is removed
 * rather than stored.
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MessageBase
{
    public static final String KEY_WORKER_SOURCE_ID = "source_id";
    public static final String KEY_WORKER_DESTINATION_ID = "destination_id";

    protected final Map<String, Object> data;

    protected void setOrNullify(String key, Object value)
    {
        if (value == null)
            data.remove(key);
        else
            data.put(key, value);
    }

    public MessageBase(Map<String, Object> backingMap)
    {
        // The given map is used directly, not copied, so changes made through this object show up
        // in the caller's map and the other way round.
        this.data = Objects.requireNonNull(backingMap);
    }

    private static Map<String, Object> mapFromIds(String sender, String recipient)
    {
        Map<String, Object> map = new HashMap<>();
        // Both ids are required here, unlike the setters, which accept null and then drop the key.
        map.put(KEY_WORKER_SOURCE_ID, Objects.requireNonNull(sender));
        map.put(KEY_WORKER_DESTINATION_ID, Objects.requireNonNull(recipient));
        return map;
    }

    public MessageBase(String sender, String recipient)
    {
        this(mapFromIds(sender, recipient));
    }

    public String getSenderId()
    {
        return (String) data.get(KEY_WORKER_SOURCE_ID);
    }

    public void setSenderId(String senderId)
    {
        setOrNullify(KEY_WORKER_SOURCE_ID, senderId);
    }

    public String getRecipientId()
    {
        return (String) data.get(KEY_WORKER_DESTINATION_ID);
    }

    public void setRecipientId(String senderId)
    {
        setOrNullify(KEY_WORKER_DESTINATION_ID, senderId);
    }

    public Map<String, Object> getBackingMap()
    {
        return data;
    }

    /**
     * Only the top-level entries are copied; nested values such as a parameters map stay shared
     * with this message.
     */
    public Map<String, Object> getMapCopyShallow()
    {
        return new HashMap<>(data);
    }
}
