/*
 * The on-device settings screen (menu "Settings"): the list preferences of R.xml.setting_controls,
 * read from and written straight into the worker config, which is saved to its file after every
 * change. The keys are the JSON names of the config fields; "bitrate" sets every live stream.
 */
package nl.zendefen.smartpano.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat

import nl.zendefen.core.Logger
import nl.zendefen.smartpano.enums.IsoValue
import nl.zendefen.smartpano.mms.R
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorkerConfig

/**
 * Hosts the settings screen: onCreate puts a SettingsFragment into R.id.settings, and the fragment
 * loads R.xml.setting_controls. Every preference read and write goes through ConfigDataStore
 * instead of shared preferences. ConfigDataStore maps each key to a getter or setter on one
 * SmartPanoVideoWorkerConfig and saves that config after each recognised write.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // already in place, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment()).commit()
        }
        title = getString(R.string.Settings)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before loading the resource so the preferences take their initial values from
            // the config rather than from shared preferences.
            preferenceManager.preferenceDataStore = ConfigDataStore(config ?: SmartPanoVideoWorkerConfig.getInstance())
            setPreferencesFromResource(R.xml.setting_controls, rootKey)
        }
    }

    class ConfigDataStore(private val cfg: SmartPanoVideoWorkerConfig) : PreferenceDataStore() {

        /**
         * Values are shown as strings: IsoValue.Auto reads as "Auto" and any other ISO as its
         * number. Bitrate comes from the first video stream only, after its blanks are filled with
         * defaults; with no streams it is null.
         */
        override fun getString(key: String, defValue: String?): String? = when (key) {
            "iso" -> cfg.getIsoValue().let { if (it == IsoValue.Auto) "Auto" else it.value.toString() }
            "exposure" -> cfg.getExposure().toString()
            "preview-width" -> cfg.getPreviewWidth().toString()
            "preview-quality-percentage" -> cfg.getPreviewQualityPercentage().toString()
            "mms_preview_interval_millis" -> cfg.getMMSPreviewIntervalMillis().toString()
            "bitrate" -> cfg.getVideoStreams().firstOrNull()?.let { it.fillBlanksWithDefaults(); it.getBitrate().toString() }
            "minimum-system-status-level" -> cfg.getMinimumSystemStatusLevel().toString()
            else -> defValue
        }

        override fun putString(key: String, value: String?) {
            if (value == null) return
            // Unknown keys return before the save, so only recognised settings touch the file.
            when (key) {
                "iso" -> cfg.setIsoValue(IsoValue.Auto.fromString(value))
                "exposure" -> cfg.setExposure(value.toInt())
                "preview-width" -> cfg.setPreviewWidth(value.toInt())
                "preview-quality-percentage" -> cfg.setPreviewQualityPercentage(value.toByte())
                "mms_preview_interval_millis" -> cfg.setMMSPreviewIntervalMillis(value.toInt())
                "bitrate" -> cfg.getVideoStreams().forEach { it.setBitrate(value.toLong()) }
                "minimum-system-status-level" -> cfg.setMinimumSystemStatusLevel(value.toInt())
                else -> return
            }
            // A failed save is only logged, and the change stays in the in-memory config.
            try {
                cfg.save("   ", true)
            } catch (e: Exception) {
                Logger.error("SettingsActivity", "Could not save the settings: ${e.message}")
            }
        }
    }
}
