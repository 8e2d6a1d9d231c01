/*
 * Lists the supported NTRIP protocol versions, each tied to an identifier string that fromString
 * matches without regard to case.
 */
package nl.zendefen.core.gps.ntrip;

import java.util.Objects;

public enum  NTRIPProtocol
{
	V1("ntriv1");

	/**
	 * Protocol identifier string
	 */
	public final String protocol;

	NTRIPProtocol(String name)
	{
		this.protocol = name;
	}

	/**
	 * Throws NullPointerException for null and IllegalArgumentException when no identifier
	 * matches.
	 */
	public static NTRIPProtocol fromString(String name)
	{
		Objects.requireNonNull(name);

		NTRIPProtocol[] values = NTRIPProtocol.values();
		for(NTRIPProtocol value : values)
		{
			if(value.protocol.equalsIgnoreCase(name))
			{
				return value;
			}
		}

		throw new IllegalArgumentException("Illegal NTRIPProtocol enumerant!");
	}


}
