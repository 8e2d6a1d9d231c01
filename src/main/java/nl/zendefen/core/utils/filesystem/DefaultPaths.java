/*
 * Works out where settings files live. On Windows it uses a hub folder under ProgramData, or a
 * setting folder in the working directory when ProgramData is absent. On every other OS it uses a
 * fixed Android storage path, and getSettingFile joins a file name onto whichever folder was
 * chosen.
 */
package nl.zendefen.core.utils.filesystem;

import java.io.File;
import java.util.Locale;

public final class DefaultPaths {
    public static final String ANDROID_SETTING_FOLDER = "/storage/self/primary/setting";
    public static final String WINDOWS_HUB_FOLDER = "MMS-Hub";

    private DefaultPaths() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows");
    }

    public static File getSettingFolder() {
        if (isWindows()) {
            String programData = System.getenv("ProgramData");
            // A missing or blank ProgramData falls through to the working-directory folder, and
            // the value is trimmed before it is used.
            if (programData != null && !programData.trim().isEmpty()) {
                return new File(new File(programData.trim(), WINDOWS_HUB_FOLDER), "setting");
            }

            return new File(new File(System.getProperty("user.dir", ".")), "setting");
        }

        return new File(ANDROID_SETTING_FOLDER);
    }

    public static String getSettingFile(String fileName) {
        return new File(getSettingFolder(), fileName).getPath();
    }
}
