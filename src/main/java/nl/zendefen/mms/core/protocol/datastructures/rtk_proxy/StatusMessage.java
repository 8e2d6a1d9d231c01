/*
 * Typed view of a status report: an integer status code, an optional text message and a lazily
 * created map of extra parameters, all kept in the shared message map. The status can be read and
 * written either as the raw Integer or as an RTKProxyStatus, and both forms use the same key.
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.HashMap;
import java.util.Map;

import nl.zendefen.mms.core.protocol.enums.rtk_proxy.RTKProxyStatus;

public class StatusMessage extends MessageBase
{
    public static final String KEY_STATUS = "status";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_PARAMETERS = "parameters";

    public StatusMessage(Map<String, Object> backingMap)
    {
        super(backingMap);
    }

    public StatusMessage(String sender, String recipient)
    {
        super(sender, recipient);
    }

    public Integer getStatusInt()
    {
        return (Integer) data.get(KEY_STATUS);
    }

    public void setStatusInt(Integer statusInt)
    {
        setOrNullify(KEY_STATUS, statusInt);
    }

    public RTKProxyStatus getStatus()
    {
        // A missing status returns null here, so fromInt only ever receives codes that are
        // actually present in the map.
        final Integer statusInt = getStatusInt();
        if (statusInt == null)
            return null;

        return RTKProxyStatus.fromInt(statusInt);
    }

    public void setStatus(RTKProxyStatus status)
    {
        setOrNullify(KEY_STATUS, status != null ? status.value : null);
    }

    public String getMessage()
    {
        return (String) data.get(KEY_MESSAGE);
    }

    public void setMessage(String message)
    {
        setOrNullify(KEY_MESSAGE, message);
    }

    public Map<String, Object> getAdditionalParameters()
    {
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) data.get(KEY_PARAMETERS);

        // The map is created on first access and stored back, so entries added to the returned map
        // become part of the message.
        if (params == null)
        {
            params = new HashMap<>();
            data.put(KEY_PARAMETERS, params);
        }

        return params;
    }
}
