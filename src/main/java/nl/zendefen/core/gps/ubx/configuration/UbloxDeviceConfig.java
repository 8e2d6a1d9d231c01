/*
 * Stores the paths of two hex commands files for a u-blox device, one used before sync and one
 * after, as a serializable settings object. Both default to files resolved by
 * DefaultPaths.getSettingFile, and the setters replace them without any check, null included.
 */
package nl.zendefen.core.gps.ubx.configuration;

import nl.zendefen.core.utils.filesystem.DefaultPaths;
import nl.zendefen.core.utils.json.SerializableBase;

public class UbloxDeviceConfig extends SerializableBase {
    private String presync_hex_commands_file_path;
    private String postsync_hex_commands_file_path;

	public UbloxDeviceConfig() {
        this.presync_hex_commands_file_path = DefaultPaths.getSettingFile("ublox_commands_zda_only.txt");
        this.postsync_hex_commands_file_path = DefaultPaths.getSettingFile("ublox_commands_normal.txt");
    }

    public String getPresyncHexCommandsFilePath() {
        return this.presync_hex_commands_file_path;
    }

    public void setPresyncHexCommandsFilePath(String path) {
        this.presync_hex_commands_file_path = path;
    }

    public String getPostsyncHexCommandsFilePath() {
        return this.postsync_hex_commands_file_path;
    }

    public void setPostsyncHexCommandsFilePath(String path) {
        this.postsync_hex_commands_file_path = path;
    }
}
