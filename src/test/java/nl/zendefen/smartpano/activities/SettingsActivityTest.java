/*
 * Checks that the settings screen edits the shared worker configuration and writes it back to the
 * file it was loaded from. The test installs a config whose loaded-file path points into a
 * temporary folder. It then sets two list preferences through the preference fragment. Finally it
 * reloads the file from disk and also checks the object still held in memory.
 */
package nl.zendefen.smartpano.activities;

import static org.junit.Assert.assertEquals;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.smartpano.enums.IsoValue;
import nl.zendefen.smartpano.mms.R;
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorkerConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void forgetConfig() {
        // Clears the process-wide config so a later test does not start with this one's object.
        MainActivityKt.setConfig(null);
    }

    @Test
    public void editsTheWorkerConfigAndSavesItsFile() throws Exception {
        File file = tmp.newFile("zendefen.config");
        SmartPanoVideoWorkerConfig cfg = new SmartPanoVideoWorkerConfig();
        // The reload below reads this same path, which is what ties the saved file to this config.
        cfg.setLoadedFilePath(file.getPath());
        MainActivityKt.setConfig(cfg);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat screen =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference iso = screen.findPreference("iso");
        // A fresh config shows ISO as Auto before any edit.
        assertEquals("Auto", iso.getValue());
        iso.setValue("400");
        ((ListPreference) screen.findPreference("preview-width")).setValue("1280");

        SmartPanoVideoWorkerConfig saved = SerializableBase.load(file.getPath(), SmartPanoVideoWorkerConfig.class);
        assertEquals(IsoValue.FourHundred, saved.getIsoValue());
        assertEquals(1280, saved.getPreviewWidth());
        // The in-memory config is changed as well, not only the file.
        assertEquals(1280, cfg.getPreviewWidth());
    }
}
