/*
 * Holds the input and output interface modes of one receiver port and whether command responses
 * are on; a mode left unset reads back as AUTO.
 */
package nl.zendefen.core.gps.novatel.configuration;

import nl.zendefen.core.gps.novatel.enums.SerialPortInterfaceMode;

public class NovAtelPortConfig {
	private SerialPortInterfaceMode input;
	private SerialPortInterfaceMode output;
	/**
	 * Package-private, unlike the two mode fields, so code in this package can read it directly.
	 */
	boolean enable_responses = false;

	public NovAtelPortConfig(final SerialPortInterfaceMode inputMode, final SerialPortInterfaceMode outputMode, final boolean enableResponses) {
		this.input = inputMode;
		this.output = outputMode;
		this.enable_responses = enableResponses;
	}
	
	/**
	 * Leaves both modes null and responses off; the getters then report AUTO.
	 */
	public NovAtelPortConfig() { }

	public boolean getEnableResponses() {
		return enable_responses;
	}

	public void setEnableResponses(boolean enableResponses) {
		this.enable_responses = enableResponses;
	}

	/**
	 * A null mode, from the no-arg constructor or a null set, reads as AUTO, so neither getter
	 * returns null.
	 */
	public SerialPortInterfaceMode getInputMode() {
		if(input == null)
			return SerialPortInterfaceMode.AUTO;
		else
			return input;
	}

	public void setInputMode(SerialPortInterfaceMode input) {
		this.input = input;
	}

	public SerialPortInterfaceMode getOutputMode() {
		if(output == null)
			return SerialPortInterfaceMode.AUTO;
		else
			return output;
	}

	public void setOutput(SerialPortInterfaceMode outputMode) {
		this.output = outputMode;
	}
}
