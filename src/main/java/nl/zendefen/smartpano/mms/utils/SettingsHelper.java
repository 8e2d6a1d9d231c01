/*
 * Copies a configuration file's new contents, carried in a JSON event, onto disk under a fixed
 * settings directory. The event's config_file name is matched against the file_name of each entry
 * in config_files, and each match is overwritten in full. The absolute paths that were written are
 * returned to the caller.
 */
package nl.zendefen.smartpano.mms.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsHelper{
    /**
     * A missing key or wrong JSON type raises JSONException, which is rethrown unchecked. A name
     * listed twice in config_files is written twice and appears twice in the result.
     */
    public static String[] UpdateSettingsFromUpdatedConfigurationFile(JSONObject event, JSONArray config_files){
        String[] modified_files = new String[0];
        try {
            JSONObject config_file = event.getJSONObject("config_file");
            String file_contents = event.getString("contents");

            for (int i = 0; i < config_files.length(); i++) {
                String cfg_file_name =
                        ((JSONObject) config_files.get(i)).getString("file_name");

                if(cfg_file_name.equals(config_file.getString("file_name"))) {
                    String abs_config_path = getSettingsFilePath(cfg_file_name);
                    modified_files = appendToStringArray(modified_files, abs_config_path);
                    writeToFile(new File(abs_config_path), file_contents);
                    Log.d("Settings Helper", String.format("Updated Configuration File For: %s", abs_config_path));

                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return modified_files;
    }

    public static String getSettingsFilePath(String settings_file){
        // For example "cam.json" becomes "/storage/emulated/0/setting/cam.json".
        return String.format("%s/%s", getSettingsPath(), settings_file);
    }

    public static String getSettingsPath() {
        return "/storage/emulated/0/setting";
    }

    public static String[] appendToStringArray(String[] old, String value){
        // Grows by copying into a new array one slot longer, leaving the old array as it was.
        String[] result = Arrays.copyOf(old, old.length+1);
        result[old.length] = value;
        return result;
    }
    private static void writeToFile(File file, String contents){
        FileWriter writer = null;
        try {
            // FileWriter without an append flag truncates, so the file ends up holding only
            // contents.
            writer = new FileWriter(file);
            writer.write(contents);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
