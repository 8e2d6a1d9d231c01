/*
 * Maps the numeric codes of RTK proxy configuration replies to enum constants and back, and
 * derives a reply code from a runtime RTKProxyStatus so a proxy's state can be reported as the
 * result of a configuration request.
 */
package nl.zendefen.mms.core.protocol.enums.rtk_proxy;

public enum RTKProxyConfigurationResponseStatus {
	OK(200),
	Error_BadValue(400),
	Error_BadCombination(401),
	Error_Unsupported(402),
	Error_Exception(500);

	public final int value;
	RTKProxyConfigurationResponseStatus(int value)
	{
		this.value = value;
	}

	/**
	 * Scans values() linearly; an unknown code such as 404 throws IllegalArgumentException instead
	 * of returning null, so callers parsing external input must catch it.
	 */
	public static RTKProxyConfigurationResponseStatus fromInt(int status_code)
	{
		for(RTKProxyConfigurationResponseStatus enum_element : values()) {
			if(enum_element.value == status_code)
			{
				return enum_element;
			}
		}
		throw new IllegalArgumentException("Illegal RTKProxyConfigurationResponseStatus enumerant!");
	}

	/**
	 * Converts a runtime status to a configuration response status.
	 *
	 * @param status The status to convert.
	 * @return The converted status.
	 */
	public static RTKProxyConfigurationResponseStatus fromRTKStatus(RTKProxyStatus status) {
		// Null maps to null. The two running states and the two awaiting-input/connection states
		// map to OK, and Error_Malconfigured maps to Error_BadCombination. Every other status,
		// including Idle_AwaitingWorkerHandshake and Error_Unspecified, ends in Error_Exception.
		if (status == null) {
			return null;
		} else if (status == RTKProxyStatus.Running_Good  ||
				status == RTKProxyStatus.Running_PoorQuality ||
				status == RTKProxyStatus.Idle_AwaitingInputData ||
				status == RTKProxyStatus.Idle_AwaitingConnection) {
			return OK;
		} else if (status == RTKProxyStatus.Error_Malconfigured) {
			return Error_BadCombination;
		} else if (status == RTKProxyStatus.Error_BrokenConnection
				|| status == RTKProxyStatus.Error_ProtocolError
				|| status == RTKProxyStatus.Idle_AwaitingWorkerHandshake) {
			return Error_Exception;
		} else {
			return Error_Exception;
		}
	}
}
