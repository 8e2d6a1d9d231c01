/*
 * Wraps a message map to read and write an RTK configuration request: the requested mode and
 * format, stored as their string values under fixed keys, plus a nested map of free-form
 * parameters. Getters turn the stored strings back into enums, and setters given null remove the
 * key rather than storing null.
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.HashMap;
import java.util.Map;

import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.core.gps.rtk.enums.RTKMode;

public class ConfigurationRequestParameters extends MessageBase
{
    public static final String KEY_MODE = "mode";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_PARAMETERS = "parameters";

    public ConfigurationRequestParameters(Map<String, Object> backingMap)
    {
        super(backingMap);
    }

    public ConfigurationRequestParameters(String sender, String recipient)
    {
        super(sender, recipient);
    }

    public RTKMode getRequestedMode()
    {
        // A non-string value under this key makes the cast throw ClassCastException, and an absent
        // key returns null without reaching fromString.
        final String modeString = (String) data.get(KEY_MODE);
        if (modeString == null)
            return null;

        return RTKMode.fromString(modeString);
    }

    public void setRequestedMode(RTKMode mode)
    {
        setOrNullify(KEY_MODE, mode != null ? mode.value : null);
    }

    public RTKFormat getRequestedFormat()
    {
        final String formatString = (String) data.get(KEY_FORMAT);
        if (formatString == null)
            return null;

        return RTKFormat.fromString(formatString);
    }

    public void setRequestedFormat(RTKFormat format)
    {
        setOrNullify(KEY_FORMAT, format != null ? format.value : null);
    }

    public Map<String, Object> getAdditionalParameters()
    {
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) data.get(KEY_PARAMETERS);

        // The nested map is created on first access and stored in the message, so entries added to
        // the returned map become part of the request.
        if (params == null)
        {
            params = new HashMap<>();
            data.put(KEY_PARAMETERS, params);
        }

        return params;
    }
}
