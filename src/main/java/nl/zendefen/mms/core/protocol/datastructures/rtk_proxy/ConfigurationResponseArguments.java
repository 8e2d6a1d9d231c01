/*
 * Typed view over a message map that carries the answer to an RTK configuration request: the
 * negotiated output and input formats as strings, a status as its integer code, and a free-text
 * message. Each getter returns null when its key is absent and otherwise converts the raw value
 * with the matching enum's lookup. Each setter stores the enum's value field, or removes the key
 * when given null.
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.Map;

import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.mms.core.protocol.enums.rtk_proxy.RTKProxyConfigurationResponseStatus;

public class ConfigurationResponseArguments extends MessageBase
{
    public static final String KEY_OUTPUT_FORMAT = "output_format";
    public static final String KEY_INPUT_FORMAT = "input_format";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MESSAGE = "message";


    public ConfigurationResponseArguments(Map<String, Object> backingMap)
    {
        super(backingMap);
    }

    public ConfigurationResponseArguments(
            String sender,
            String recipient)
    {
        super(sender, recipient);
    }

    public RTKFormat getNegotiatedOutputFormat()
    {
        String formatString = (String) data.get(KEY_OUTPUT_FORMAT);
        if (formatString == null)
            return null;

        return RTKFormat.fromString(formatString);
    }

    public void setNegotiatedOutputFormat(RTKFormat format)
    {
        setOrNullify(KEY_OUTPUT_FORMAT, format != null ? format.value : null);
    }

    public RTKInputFormat getNegotiatedInputFormat()
    {
        // Input formats go through RTKInputFormat, a different enum from the output format,
        // although both are stored as plain strings.
        String formatString = (String) data.get(KEY_INPUT_FORMAT);
        if (formatString == null)
            return null;

        return RTKInputFormat.fromString(formatString);
    }

    public void setNegotiatedInputFormat(RTKInputFormat format)
    {
        setOrNullify(KEY_INPUT_FORMAT, format != null ? format.value : null);
    }

    public RTKProxyConfigurationResponseStatus getStatus()
    {
        // The status is kept as an Integer, matching what setStatus writes from status.value; a
        // value of any other type here makes the cast throw ClassCastException.
        Integer statusInt = (Integer) data.get(KEY_STATUS);
        if (statusInt == null)
            return null;

        return RTKProxyConfigurationResponseStatus.fromInt(statusInt);
    }

    public void setStatus(RTKProxyConfigurationResponseStatus status)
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
}
