/*
 * Maps each receiver port, created lazily, to a map from log name to its trigger options.
 */
package nl.zendefen.core.gps.novatel.configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.gps.novatel.enums.PortIdentifier;
import nl.zendefen.core.utils.json.SerializableBase;

public class NovAtelLogList extends SerializableBase {
	private HashMap<PortIdentifier, HashMap<String, NovAtelLogOptions>> enabled_logs = new HashMap<>();
	
	/**
	 * Returns the stored map itself, so edits persist; an unseen port gets a new empty map stored
	 * before return. A null port throws NullPointerException.
	 */
	public Map<String, NovAtelLogOptions> getEnabledLogsForPort(PortIdentifier port) {
		Objects.requireNonNull(port);
		HashMap<String, NovAtelLogOptions> existingLogs = enabled_logs.get(port);
		if(existingLogs == null) {
			existingLogs = new HashMap<>();
			enabled_logs.put(port, existingLogs);
		}
		
		return existingLogs;		
	}
	
	/**
	 * Removing an absent port does nothing; a later get returns a fresh empty map.
	 */
	public void removeAllLogsForPort(PortIdentifier port) {
		Objects.requireNonNull(port);
		
		enabled_logs.remove(port);
	}
}
