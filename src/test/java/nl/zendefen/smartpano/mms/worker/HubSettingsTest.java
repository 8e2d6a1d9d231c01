/*
 * Drives the running app through its hub connection. Each worker setting is sent with sendSetting,
 * and the test checks that the answer is exactly {ok: true} and that the app's config JSON
 * changed. It then reads PilotSDK static fields to confirm the camera values arrived, and checks
 * that an unparsable exposure value is rejected without touching the config. For settings that
 * rebuild the camera and the connection, it waits for the worker's next registration to carry the
 * new value. The PTZ settings are sent last, after legacy_graphics has been switched to On.
 */
package nl.zendefen.smartpano.mms.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pi.pano.PilotSDK;

import java.util.List;
import java.util.Map;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.activities.MainActivityKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Settings from the hub (SmartPanoVideoWorker.setupProperties, RecordingWorkerBase) through SocketIOHub and the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class HubSettingsTest {
    /**
     * Gives the test a fresh root folder for AppRun, which JUnit deletes after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * assertEquals compares maps by content, so an answer with any extra key (such as error or
     * rejected) fails against this.
     */
    private static final Map<String, Object> OK = Map.of("ok", true);

    /**
     * Walks the settings list of the worker's last registration held by the hub and returns the
     * value property of the entry named setting. It returns null when no entry has that name,
     * which keeps idleUntil polling.
     */
    @SuppressWarnings("unchecked")
    static String registered(AppRun app, String setting) {
        for (Map<String, Object> s : (List<Map<String, Object>>) app.hub.registrations().get(AppRun.WORKER).get("settings"))
            if (setting.equals(s.get("name"))) return (String) ((Map<String, Object>) s.get("properties")).get("value");
        return null;
    }

    /**
     * Serialises the app's whole config to one string, so a change to any setting shows up as a
     * plain text difference between two snapshots.
     */
    private static String config() throws Exception {
        return MainActivityKt.getConfig().toJsonString("", false);
    }

    @Test
    public void eachSettingChangesTheConfigCameraSettersReachTheCameraAndRebuildsReRegister() throws Exception {
        // try-with-resources closes the app even when an assertion fails halfway.
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            // sendSetting throws IllegalArgumentException for a worker that has no connected
            // socket, so registration has to be confirmed first.
            assertTrue(app.registered());
            // Values are in the hub's text form, and each must differ from what the config already
            // holds, or the assertNotEquals in the loop fails.
            String[][] settings = {{"correction_x", "1.5"}, {"correction_y", "-0.5"}, {"correction_z", "2"}, {"correction_roll", "3"},
                {"correction_pitch", "4"}, {"correction_yaw", "5"}, {"rec_root", "/mnt/recording2/MMSdata"}, {"motion_start", "Off"},
                {"motion_timeout", "30"}, {"motion_movement", "0.1"}, {"storage_min_free_gb", "2"}, {"storage_max_filesize_gb", "20"},
                {"video_sp_white_balance", "Daylight"}, {"video_sp_iso_value", "Hundred"}, {"video_sp_stitching_distance", "0.5m"},
                {"video_sp_exposure", "2"}, {"video_sp_use_stitching", "Off"}, {"video_wb_on_record", "Off"}, {"distance_filter_enable", "Yes"},
                {"distance_filter_mindist", "10"}, {"video_format", "MP4"}, {"video_metadata_rate", "3"}, {"video_gpmf_strip_subsecs", "No"},
                {"video_keyframe_only", "Yes"}, {"video_codec", "H265"}, {"recording_enable", "No"}, {"recording_mirror_enable", "Yes"},
                {"recording_stream_enable", "Yes"}, {"internal_gps_imu", "On"}, {"smd_pulse_send_enable", "Off"},
                {"gps_age_check_enable", "Off"}, {"mms_preferred_gps_source", "Ublox"}, {"framelog_encoded_enable", "On"},
                {"framelog_source_enable", "On"}};
            for (String[] s : settings) {
                // A new snapshot per setting ties each config change to the setting just sent.
                String before = config();
                // sendSetting blocks on the worker's acknowledgement for up to 10 s and throws a
                // TimeoutException when none comes.
                assertEquals(s[0], OK, app.hub.sendSetting(AppRun.WORKER, s[0], s[1]));
                assertNotEquals(s[0], before, config());
            }
            // These are the converted values the settings above must produce: "Hundred" gives 100,
            // "Daylight" gives "daylight", "0.5m" gives -100f, and "2" gives 2.
            assertEquals(100, (int) ReflectionHelpers.getStaticField(PilotSDK.class, "iso"));
            assertEquals("daylight", ReflectionHelpers.getStaticField(PilotSDK.class, "whiteBalance"));
            assertEquals(-100f, (float) ReflectionHelpers.getStaticField(PilotSDK.class, "stitchingDistance"), 0f);
            assertEquals(2, (int) ReflectionHelpers.getStaticField(PilotSDK.class, "exposureCompensation"));

            // a bad value is rejected and changes nothing
            String before = config();
            // "bright" is not a number. The answer carries ok false plus a rejected list whose
            // first entry names the setting.
            Map<?, ?> answer = (Map<?, ?>) app.hub.sendSetting(AppRun.WORKER, "video_sp_exposure", "bright");
            assertEquals(false, answer.get("ok"));
            assertEquals("video_sp_exposure", ((Map<?, ?>) ((List<?>) answer.get("rejected")).get(0)).get("setting"));
            assertEquals(before, config());

            // these rebuild the camera stack and the hub connection: the worker registers again with the new value
            // (PTZ Control "On" = legacy graphics off: at 24 fps no preview, so no GLES stack either)
            String[][] rebuilding = {{"video_sp_resolution", "4k"}, {"video_sp_framerate", "24FPS"}, {"video_sp_preview_size", "Medium"},
                {"mms_preview_enable", "No"}, {"legacy_graphics", "On"}};
            // These settings tear down the hub connection. Their reply is not checked, since the
            // request can return null if the worker disconnects before it answers.
            for (String[] s : rebuilding) {
                String before1 = config();
                app.hub.sendSetting(AppRun.WORKER, s[0], s[1]);
                // Polls for up to 10 s until the new registration reports exactly the sent string
                // as the setting's value.
                assertTrue(s[0], app.idleUntil(() -> s[1].equals(registered(app, s[0])), 10_000));
                assertNotEquals(s[0], before1, config());
            }
            // without legacy graphics the preview PTZ settings are offered
            for (String s : new String[] {"ptz_shift_x", "ptz_shift_y", "ptz_zoom"})
                assertEquals(s, OK, app.hub.sendSetting(AppRun.WORKER, s, s.equals("ptz_zoom") ? "2.0" : "0.2"));
        }
    }
}
