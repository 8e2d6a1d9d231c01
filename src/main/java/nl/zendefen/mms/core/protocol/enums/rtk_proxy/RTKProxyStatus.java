/*
 * Runtime states of an RTK proxy, each carrying a numeric code whose hundreds digit gives its
 * class: 2xx running, 3xx idle, 4xx error.
 */
package nl.zendefen.mms.core.protocol.enums.rtk_proxy;

public enum RTKProxyStatus {
	Running_Good					(200),
	Running_PoorQuality				(201),

	Idle_AwaitingInputData			(301),
	Idle_AwaitingConnection			(302),
	Idle_AwaitingWorkerHandshake	(303),

	Error_BrokenConnection			(400),
	Error_ProtocolError				(401),
	Error_Malconfigured				(402),
	Error_Unspecified				(403);

	public final int value;
	private RTKProxyStatus(int value)
	{
		this.value = value;
	}

	/**
	 * Exact match on the code; anything unlisted, e.g. 300, throws IllegalArgumentException.
	 */
	public static RTKProxyStatus fromInt(int status_code)
	{
		for(RTKProxyStatus status : values())
		{
			if(status.value == status_code)
			{
				return status;
			}
		}
		throw new IllegalArgumentException("Illegal RTKProxyStatus value!");
	}

	/**
	 * The three predicates test disjoint half-open ranges, so each constant satisfies exactly one;
	 * e.g. 303 is idle only.
	 */
	public boolean isError() {
		return this.value >= 400 && this.value < 500;
	}

	public boolean isIdle() {
		return this.value >= 300 && this.value < 400;
	}

	public boolean isGood() {
		return this.value >= 200 && this.value < 300;
	}
}
