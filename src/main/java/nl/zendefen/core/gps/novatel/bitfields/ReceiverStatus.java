/*
 * Decodes a 32-bit receiver status word held in a long into error, warning, antenna, overrun,
 * clock, tracking and auxiliary-event flags plus a two-bit version code. Every getter recomputes
 * its answer from the final value, so instances never change. toString calls each getter once and
 * assembles a multi-line report showing which bits a given word sets.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class ReceiverStatus
{
	public static final int BITOFFSET_ERROR = 0;
	public static final int BITOFFSET_TEMPERATURE_STATUS = 1;
	public static final int BITOFFSET_VOLTAGE_SUPPLY_STATUS = 2;
	public static final int BITOFFSET_PRIMARY_ANTENNA_POWER_STATUS = 3;		// 0 = Powered
	public static final int BITOFFSET_LNA_FAILURE = 4;
	public static final int BITOFFSET_PRIMARY_ANTENNA_OPEN_CIRCUIT = 5;
	public static final int BITOFFSET_PRIMARY_ANTENNA_SHORT_CIRCUIT = 6;
	public static final int BITOFFSET_CPU_OVERLOAD = 7;
	public static final int BITOFFSET_COM_PORT_TRANSMIT_BUFFER_OVERRUN = 8;
	public static final int BITOFFSET_SPOOFING_DETECTION_STATUS = 9;
	/**
	 * Bit 10 has no constant, so no getter reads it.
	 */
	public static final int BITOFFSET_LINK_OVERRUN = 11;
	public static final int BITOFFSET_INPUT_OVERRUN = 12;
	public static final int BITOFFSET_AUX_TRANSMIT_OVERRUN = 13;

	public static final int BITOFFSET_ANTENNA_GAIN_STATE = 14;
	public static final int BITOFFSET_JAMMER_DETECTED = 15;
	public static final int BITOFFSET_INS_RESET = 16;
	public static final int BITOFFSET_IMU_COMMUNICATION_FAILURE = 17;
	public static final int BITOFFSET_GPS_ALMANAC_FLAG_UTC_UNKNOWN = 18;
	public static final int BITOFFSET_POSITION_STATUS = 19;
	public static final int BITOFFSET_POSITION_FIXED = 20;
	public static final int BITOFFSET_CLOCK_STEERING = 21;
	public static final int BITOFFSET_CLOCK_MODEL = 22;
	public static final int BITOFFSET_EXTERNAL_OSCILLATOR_LOCKED = 23;
	public static final int BITOFFSET_SOFTWARE_RESOURCE = 24;
	public static final int BITOFFSET_VERSION_BITS = 25;
	public static final int BITCOUNT_VERSION_BITS = 26;
	public static final int BITOFFSET_TRACKING_MODE = 27;
	public static final int BITOFFSET_DIGITAL_FILTERING_ENABLE = 28;
	public static final int BITOFFSET_AUXILIARY_3_STATUS_EVENT = 29;
	public static final int BITOFFSET_AUXILIARY_2_STATUS_EVENT = 30;
	public static final int BITOFFSET_AUXILIARY_1_STATUS_EVENT = 31;

	public final long value;

	/**
	 * Stores the word as given with no range check; bits above 31 may be present but no getter
	 * reads them.
	 */
	public ReceiverStatus(long value)
	{
		this.value = value;
	}

	public boolean getErrorFlag()
	{
		// Each flag getter builds its mask as the int 1 << offset, which for offsets 0 to 30 is
		// positive, so widening to long keeps just that one bit; for value 0x5 the error and
		// voltage supply flags read true.
		return (value & (1 << BITOFFSET_ERROR)) != 0;
	}

	public boolean hasTemperatureWarning()
	{
		return (value & (1 << BITOFFSET_TEMPERATURE_STATUS)) != 0;
	}

	public boolean hasVoltageSupplyWarning()
	{
		return (value & (1 << BITOFFSET_VOLTAGE_SUPPLY_STATUS)) != 0;
	}

	public boolean isPrimaryAntennaPowered()
	{
		// Inverted test: true when bit 3 is clear, so a value of 0 reports a powered antenna while
		// every other flag reads false.
		return (value & (1 << BITOFFSET_PRIMARY_ANTENNA_POWER_STATUS)) == 0;
	}

	public boolean hasLNAFailure()
	{
		return (value & (1 << BITOFFSET_LNA_FAILURE)) != 0;
	}

	public boolean isAntennaDisconnected()
	{
		return (value & (1 << BITOFFSET_PRIMARY_ANTENNA_OPEN_CIRCUIT)) != 0;
	}

	public boolean isAntennaShorting()
	{
		return (value & (1 << BITOFFSET_PRIMARY_ANTENNA_SHORT_CIRCUIT)) != 0;
	}

	public boolean isCPUOverloaded()
	{
		return (value & (1 << BITOFFSET_CPU_OVERLOAD)) != 0;
	}

	public boolean hasCOMPortTransmitBufferOverrun()
	{
		return (value & (1 << BITOFFSET_COM_PORT_TRANSMIT_BUFFER_OVERRUN)) != 0;
	}

	public boolean detectedSpoofing()
	{
		return (value & (1 << BITOFFSET_SPOOFING_DETECTION_STATUS)) != 0;
	}

	public boolean detectedLinkOverrun()
	{
		return (value & (1 << BITOFFSET_LINK_OVERRUN)) != 0;
	}

	public boolean detectedInputOverrun()
	{
		return (value & (1 << BITOFFSET_INPUT_OVERRUN)) != 0;
	}

	public boolean hasAUXPortTransmitBufferOverrun()
	{
		return (value & (1 << BITOFFSET_AUX_TRANSMIT_OVERRUN)) != 0;
	}

	public boolean isAntennaOutOfRange()
	{
		return (value & (1 << BITOFFSET_ANTENNA_GAIN_STATE)) != 0;
	}

	public boolean detectedJammer()
	{
		return (value & (1 << BITOFFSET_JAMMER_DETECTED)) != 0;
	}

	public boolean isINSReset()
	{
		return (value & (1 << BITOFFSET_INS_RESET)) != 0;
	}

	public boolean hasIMUCommunicationFailure()
	{
		return (value & (1 << BITOFFSET_IMU_COMMUNICATION_FAILURE)) != 0;
	}

	public boolean isGPSAlmanacOrUTCInvalid()
	{
		return (value & (1 << BITOFFSET_GPS_ALMANAC_FLAG_UTC_UNKNOWN)) != 0;
	}

	public boolean isPositionStatusInvalid()
	{
		return (value & (1 << BITOFFSET_POSITION_STATUS)) != 0;
	}

	public boolean isPositionFixed()
	{
		// Bit 20 is read independently of bit 19, so a word can report a fixed position while also
		// reporting the position solution invalid.
		return (value & (1 << BITOFFSET_POSITION_FIXED)) != 0;
	}

	public boolean isClockSteeringDisabled()
	{
		return (value & (1 << BITOFFSET_CLOCK_STEERING)) != 0;
	}

	public boolean isClockModelInvalid()
	{
		return (value & (1 << BITOFFSET_CLOCK_MODEL)) != 0;
	}

	public boolean isExternalOscillatorLocked()
	{
		return (value & (1 << BITOFFSET_EXTERNAL_OSCILLATOR_LOCKED)) != 0;
	}

	public boolean hasSoftwareResourceWarning()
	{
		return (value & (1 << BITOFFSET_SOFTWARE_RESOURCE)) != 0;
	}

	/**
	 * For value 0x02000000 the shift by 25 leaves 1, giving StatusErrorBitsOEM7; the 0x3 mask
	 * keeps the code within 0 to 3, all of which map to constants, so fromByte does not throw from
	 * here.
	 */
	public Version getVersion()
	{
		// Two-bit version field starting at BITOFFSET_VERSION_BITS
		return Version.fromByte((byte)((value >> BITOFFSET_VERSION_BITS) & 0x3));
	}

	public boolean isHDRTracking()
	{
		// Bit 27 set means HDR tracking; isNormalTracking is its exact negation, so exactly one of
		// the two is true for any value.
		return (value & (1 << BITOFFSET_TRACKING_MODE)) != 0;
	}

	public boolean isNormalTracking()
	{
		return !this.isHDRTracking();
	}

	public boolean isDigitalFilteringEnabled()
	{
		return (value & (1 << BITOFFSET_DIGITAL_FILTERING_ENABLE)) != 0;
	}

	public boolean getAux3StatusEventFlag()
	{
		return (value & (1 << BITOFFSET_AUXILIARY_3_STATUS_EVENT)) != 0;
	}

	public boolean getAux2StatusEventFlag()
	{
		return (value & (1 << BITOFFSET_AUXILIARY_2_STATUS_EVENT)) != 0;
	}

	public boolean getAux1StatusEventFlag()
	{
		// The only getter that shifts a long: an int 1 << 31 would be negative and its widening
		// would set all upper 32 bits, while 1L << 31 keeps the mask to bit 31 alone.
		return (value & (1L << BITOFFSET_AUXILIARY_1_STATUS_EVENT)) != 0;
	}

	public String toString()
	{
		// Lines follow bit order from 0 to 31, with one version line covering bits 25 and 26; the
		// antenna power line prints true when bit 3 is clear, matching isPrimaryAntennaPowered.
		return new StringBuilder()
				.append("Error: " + getErrorFlag())
				.append("\nTemperature warning: " + hasTemperatureWarning())
				.append("\nVoltage supply warning: " + hasVoltageSupplyWarning())
				.append("\nPrimary antenna power: " + isPrimaryAntennaPowered())
				.append("\nLNA failure: " + hasLNAFailure())
				.append("\nPrimary antenna open circuit: " + isAntennaDisconnected())
				.append("\nPrimary antenna short circuit: " + isAntennaShorting())
				.append("\nCPU overload: " + isCPUOverloaded())
				.append("\nCOM TX overrun: " + hasCOMPortTransmitBufferOverrun())
				.append("\nDetected Spoofing: " + detectedSpoofing())
				.append("\nLink overrun: " + detectedLinkOverrun())
				.append("\nInput overrun: " + detectedInputOverrun())
				.append("\nAUX TX overrun: " + hasAUXPortTransmitBufferOverrun())
				.append("\nAntenna out of range: " + isAntennaOutOfRange())
				.append("\nDetected jammer: " + detectedJammer())
				.append("\nINS reset: " + isINSReset())
				.append("\nIMU communication failure: " + hasIMUCommunicationFailure())
				.append("\nGPS almanac/UTC known invalid: " + isGPSAlmanacOrUTCInvalid())
				.append("\nPosition solution invalid: " + isPositionStatusInvalid())
				.append("\nPosition fixed: " + isPositionFixed())
				.append("\nClock steering disabled: " + isClockSteeringDisabled())
				.append("\nClock model invalid: " + isClockModelInvalid())
				.append("\nExternal oscillator locked: " + isExternalOscillatorLocked())
				.append("\nSoftware resource warning: " + hasSoftwareResourceWarning())
				.append("\nVersion: " + getVersion().toString())
				.append("\nTracking: " + (isHDRTracking() ? "HDR" : "Normal"))
				.append("\nDigital filtering: " + isDigitalFilteringEnabled())
				.append("\nAUX3 event: " + getAux3StatusEventFlag())
				.append("\nAUX2 event: " + getAux2StatusEventFlag())
				.append("\nAUX1 event: " + getAux1StatusEventFlag())
				.toString();
	}


	public enum Version
	{
		/**
		 * The constants cover every two-bit code, so fromByte throws only for bytes outside 0 to
		 * 3, which getVersion never passes.
		 */
		StatusErrorBitsOEM6OrPre((byte)0),
		StatusErrorBitsOEM7((byte)1),
		Reserved1((byte)2),
		Reserved2((byte)3);

		public final byte value;

		private Version(byte value)
		{
			this.value = value;
		}

		public static Version fromByte(byte val)
		{
			for (Version version : Version.values())
			{
				if (version.value == val)
				{
					return version;
				}
			}

			throw new IllegalArgumentException("Illegal 2-bit version constant!");
		}
	}
}
