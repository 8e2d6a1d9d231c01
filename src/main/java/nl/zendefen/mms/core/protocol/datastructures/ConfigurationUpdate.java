/*
 * Pairs a file-description map with a string of contents, and converts both to and from a map with
 * the keys "configuration_file" and "contents". The nested info type reads the file name and the
 * "name" key from the map it wraps, and hands that same map back for serialising.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ConfigurationUpdate {
	public static final String FIELDNAME_CONTENTS = "contents";
	public static final String FIELDNAME_METADATA = "configuration_file";
	public static class ConfigurationFileInfo {
		public static final String FIELDNAME_FILE_NAME = "file_name";
		public static final String FIELDNAME_ID = "name";
		
		private Map<String, Object> data;
		public ConfigurationFileInfo(Map<String, Object> input) {
			this.data = Objects.requireNonNull(input);
		}
		
		public Map<String, Object> getBackingDataStore() {
			return data;
		}
		
		public String getFileName() {
			return (String) data.get(FIELDNAME_FILE_NAME);
		}
		
		public String getID() {
			return (String) data.get(FIELDNAME_ID);
		}
	}
	private ConfigurationFileInfo metadata;
	private String contents;
	/**
	 * Only fromMap uses this constructor, so a parsed update can hold null contents, unlike one
	 * built by the public constructor.
	 */
	private ConfigurationUpdate() {};
	public ConfigurationUpdate(ConfigurationFileInfo metadata, String contents) {
		this.metadata = Objects.requireNonNull(metadata);
		this.contents = Objects.requireNonNull(contents);
	}
	
	/**
	 * Loads a <code>ConfigurationUpdate</code> from a map
	 * 
	 * @param input The map to parse
	 * @return The loaded <code>ConfigurationUpdate</code>
	 * @throws NullPointerException If the argument was <code>null</code>
	 */
	public static ConfigurationUpdate fromMap(Map<String, Object> input) {
		Objects.requireNonNull(input);
		ConfigurationUpdate self = new ConfigurationUpdate();
		Map<String, Object> info = (Map<String, Object>) input.get(FIELDNAME_METADATA);
		// If the metadata key is missing, info is null and the ConfigurationFileInfo constructor
		// throws NullPointerException.
		self.metadata = new ConfigurationFileInfo(info);
		self.contents = (String) input.get(FIELDNAME_CONTENTS);
		return self;
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> output = new HashMap<>();
		// Stores the metadata's own backing map, not a copy, so later changes to either map show
		// in the other.
		output.put(FIELDNAME_METADATA, metadata.getBackingDataStore());
		output.put(FIELDNAME_CONTENTS, getContents());
		return output;
	}
	
	public ConfigurationFileInfo getMetadata() {
		return metadata;
	}
	
	public String getContents() {
		return contents;
	}
}
