/*
 * Holds one named telemetry value with an optional tab name and a sort priority. An entry is built
 * either through the validating constructors or from a received map via fromMap. Every entry
 * starts at the lowest priority, Integer.MAX_VALUE, until setSortPriority changes it.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

/**
 * Class that contains a telemetry entry
 */
public class TelemetryEntry {
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_TAB_NAME  = "tab_name";
    /**
     * Map key that fromMap reads into src_worker_id; the constructors never set that field.
     */
    public static final String KEY_SRC_WORKER_ID = "id";


    private String name;
    private String value;
    private String tab_name;    //  can be null.
    private String src_worker_id; //  only filled by fromMap
    private int sort_priority;


    /**
     * All constructors and fromMap pass through here, so every entry starts with sort priority
     * Integer.MAX_VALUE; fromMap never changes it afterwards.
     */
    private TelemetryEntry() {
        sort_priority = Integer.MAX_VALUE;
    }

    public TelemetryEntry(String name, String value) {
        this();
        setName(name);
        setValue(value);
    }

    public TelemetryEntry(String name, String value, String tabName) {
        this();
        setName(name);
        setValue(value);
        setTabName(tabName);
    }

    /**
     * Assigns fields straight from the map instead of going through the setters, so the name here
     * may be null or empty, which the constructors reject. A non-String value under any key throws
     * ClassCastException, and missing tab_name or id keys leave those fields null.
     */
    public static TelemetryEntry fromMap(Map<String,Object> data){
        Objects.requireNonNull(data);
        TelemetryEntry entry = new TelemetryEntry();
        entry.name = (String) data.get(KEY_NAME);
        entry.value = (String) data.get(KEY_VALUE);
        entry.tab_name = (String) data.getOrDefault(KEY_TAB_NAME, null);
        entry.src_worker_id = (String) data.getOrDefault(KEY_SRC_WORKER_ID, null);
        return entry;
    }

    /**
     * Null and empty names throw IllegalArgumentException, and both public constructors call this,
     * so they fail the same way.
     */
    public void setName(String name){
        if (name == null || name.isEmpty()){
            throw new IllegalArgumentException("Cannot set null or empty name on telemetry entry!");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getTabName() {
        return tab_name;
    }

    public void setTabName(String tab_name) {
        this.tab_name = tab_name;
    }

    /**
     * Get sort priority from the item.
     */
    public int getSortPriority() {
        return sort_priority;
    }

    /**
     * Set the item's sort priority. By default this is MAX_INT (no priority).
     */
    public void setSortPriority(int sort_priority) {
        this.sort_priority = sort_priority;
    }
}
