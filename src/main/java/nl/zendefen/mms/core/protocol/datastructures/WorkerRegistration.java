/*
 * Gives typed access to a worker registration held as a string-keyed map, reading each field from
 * the map on demand. One constructor wraps an existing map; the other builds a new map holding
 * only id, display name, group and vendor. Settings and proxy parameters become Setting and
 * HttpProxyConfigParameters objects, built fresh each time they are requested. The isProbably
 * checks look for a device name, ignoring case, in the id, the display name and the settings'
 * parameter values.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyConfigParameters;

/**
 * Class that wraps the data map of a worker registration.
 */
public class WorkerRegistration {
    public static final String KEY_PREVIEWS = "previews";
    public static final String KEY_CAPABILITIES = "capabilities";
    public static final String KEY_PTZ_NODES = "ptz_nodes";
    public static final String KEY_ACTIONS = "actions";
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_PROXY_CONFIG = "proxy_settings";
    public static final String KEY_CONFIG_URL = "config_url";
    public static final String KEY_ID = "id";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_GROUP = "group";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SUBTYPE = "subtype";
    public static final String KEY_STREAM_TYPE = "stream_type";
    public static final String KEY_VENDOR = "vendor";

    /**
     * The map passed in by the caller, not a copy, so the getters read it live and later changes
     * to it show through.
     */
    protected final Map<String,Object> data;

    public WorkerRegistration(Map<String,Object> data){
        this.data = Objects.requireNonNull(data);
    }

    /**
     * All four arguments must be non-null, else NullPointerException. Every other key is left
     * absent, so getters such as getType or getConfigUrl return null for a registration built this
     * way.
     */
    private static Map<String,Object> mapFromArguments(String id, String displayName, String groupId, String vendor){
        Map<String,Object> data = new HashMap<>();
        data.put(KEY_ID, Objects.requireNonNull(id));
        data.put(KEY_DISPLAY_NAME, Objects.requireNonNull(displayName));
        data.put(KEY_VENDOR, Objects.requireNonNull(vendor));
        data.put(KEY_GROUP, Objects.requireNonNull(groupId));
        return data;
    }

    public WorkerRegistration(String id, String displayName, String groupId, String vendor){
        this(mapFromArguments(id, displayName, groupId, vendor));
    }

    public String getId(){
        return (String) data.get(KEY_ID);
    }

    public String getDisplayName(){
        return (String) data.get(KEY_DISPLAY_NAME);
    }

    public String getGroupId(){
        return (String) data.get(KEY_GROUP);
    }

    public String getVendor(){
        return (String) data.get(KEY_VENDOR);
    }

    public String getConfigUrl(){
        return (String) data.get(KEY_CONFIG_URL);
    }

    public String getType(){
        return (String) data.get(KEY_TYPE);
    }

    public String getSubType(){
        return (String) data.get(KEY_SUBTYPE);
    }

    public String getStreamType(){
        return (String) data.get(KEY_STREAM_TYPE);
    }

    /**
     * Unchecked cast that returns null when no capabilities key is stored.
     */
    public List<String> getCapabilities(){
        return (List<String>) data.get(KEY_CAPABILITIES);
    }

    /**
     * Builds a new map on every call, turning each nested settings map into a Setting through
     * Setting.fromMap. The settings key must be present, or iterating the null map throws
     * NullPointerException, so callers check first as isProbably does.
     */
    public IReadOnlyIndexedCollection<String,Setting> getSettings(){
        Map<String,Object> orig = (Map<String,Object>) data.get(KEY_SETTINGS);
        Map<String,Setting> map = new HashMap<>();
        for (var entry: orig.entrySet()){
            map.put(entry.getKey(), Setting.fromMap((Map<String,Object>) entry.getValue()));
        }
        return new MapWrapper<>(map);
    }

    /**
     * Returns null instead of throwing when no proxy settings are stored.
     */
    public HttpProxyConfigParameters getHttpProxyParameters(){
        Map<String,Object> params = (Map<String,Object>) data.get(KEY_PROXY_CONFIG);
        if (params == null){
            return null;
        }
        return new HttpProxyConfigParameters(params);
    }

    /**
     * Requires the id and display name to be present, since both are lowercased without a null
     * check. For example, dev "XSens" becomes "xsens" and matches a display name "Front XSENS
     * unit". Otherwise each setting's parameter value is searched, and null values are skipped.
     */
    public boolean isProbably(String dev){
        Objects.requireNonNull(dev);
        final String dev_lower = dev.toLowerCase(Locale.ROOT);
        //  Detect using id or display name.
        if (getId().toLowerCase(Locale.ROOT).contains(dev_lower) || getDisplayName().toLowerCase(Locale.ROOT).contains(dev_lower)){
            return true;
        }
        //  Detect using parameters
        IReadOnlyIndexedCollection<String,Setting> settings = data.get(KEY_SETTINGS) != null ? getSettings() : new MapWrapper<>();
        for (var key: settings.getKeys()){
            Setting setting = settings.getByKey(key);
            String param_value = setting.getParams().getValue();
            if (param_value != null && param_value.toLowerCase(Locale.ROOT).contains(dev_lower)){
                return true;
            }
        }
        return false;
    }

    /**
     * This and the two checks below pass a fixed lowercase device name to isProbably.
     */
    public boolean isProbablyXSens(){
        return isProbably("xsens");
    }

    public boolean isProbablyUblox(){
        return isProbably("ublox");
    }

    public boolean isProbablyNovatel(){
        return isProbably("novatel");
    }
}
