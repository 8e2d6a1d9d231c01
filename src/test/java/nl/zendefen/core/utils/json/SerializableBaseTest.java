/*
 * Checks that the path a LeverArmConfig was loaded from is kept on the object, yet is neither
 * written into its JSON nor taken from JSON when loading.
 */
package nl.zendefen.core.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.zendefen.core.datastructures.LeverArmConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializableBaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadedFilePathStaysOutOfTheJson() throws Exception {
        File file = folder.newFile("leverarm.json");
        Files.write(file.toPath(), "{\"sensor_id\":\"imu\",\"correction_x\":1.5}".getBytes(StandardCharsets.UTF_8));

        LeverArmConfig config = SerializableBase.load(file.getPath(), LeverArmConfig.class);
        assertEquals(file.getPath(), config.getLoadedFilePath());
        String json = config.toJsonString("", false);
        assertFalse(json, json.contains("loaded_file_path"));
        // Loading the written JSON again still gives the correction of 1.5, so dropping the path
        // leaves the other fields intact.
        assertEquals(1.5, SerializableBase.load(new StringReader(json), LeverArmConfig.class).getCorrectionX(), 0);

        // nor is it read from the JSON
        String injected = "{\"sensor_id\":\"imu\",\"loaded_file_path\":\"/elsewhere\"}";
        // Loaded from a reader, the config has no path; a loaded_file_path key in the JSON is
        // ignored and leaves it null.
        assertNull(SerializableBase.load(new StringReader(injected), LeverArmConfig.class).getLoadedFilePath());
    }
}
