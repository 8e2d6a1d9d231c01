/*
 * Wraps a caller-supplied map and reads four string fields from it by key. Each getter returns
 * null for an absent key and throws ClassCastException if the stored value isn't a String.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ActionInvocationParameters {
	private Map<String, Object> data = new HashMap<>();
	
	public ActionInvocationParameters(Map<String, Object> input) {
		this.data = Objects.requireNonNull(input);
	}
	
	public String getEvent() {
		return (String) data.get("event");
	}
	
	public String getWorkerId() {
		return (String) data.get("worker_id");
	}
	
	public String getDescription() {
		return (String) data.get("description");
	}
	
	public String getDisplayName() {
		return (String) data.get("display_name");
	}
}
