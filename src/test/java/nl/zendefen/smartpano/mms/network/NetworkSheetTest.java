/*
 * Drives the network bottom sheet of the main screen, opened either from the network status badge
 * or from the options menu. The sheet acts on the app run's network manager. The first case
 * switches to hotspot and back to Wi-Fi through confirm dialogs, checking the badge, the action
 * bar title and the sheet's mode. It then turns switching off to see the pending badge time out
 * with a toast. The second case toggles the manager's enabled switch, resets it, and stops the
 * manager to see the badge fall back to an unknown state. The helpers find views through the sheet
 * fragment, looked up by its tag.
 */
package nl.zendefen.smartpano.mms.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.time.Duration;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.mms.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkSheetTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View sheet(MainActivity a, int id) {
        Fragment sheet = a.getSupportFragmentManager().findFragmentByTag(NetworkBottomSheetFragment.TAG);
        // Null while the sheet is not added or its view is not created yet, so callers can poll
        // with idleUntil without a NullPointerException.
        return sheet == null || sheet.getView() == null ? null : sheet.getView().findViewById(id);
    }

    private static String sheetText(MainActivity a, int id) {
        View v = sheet(a, id);
        // Passes the null from sheet on, so a missing sheet reads as null text instead of
        // throwing.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Taps a sheet button and confirms its dialog. */
    private static void confirm(AppRun app, MainActivity a, int button) throws InterruptedException {
        sheet(a, button).performClick();
        // The idle lets the confirm dialog appear before ShadowDialog is asked for the latest
        // dialog.
        app.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed action start before the caller checks the badge.
        app.idle(100);
    }

    @Test
    public void badgeSheetSwitchesToHotspotAndWifiAndFailsAfterTheTimeout() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            MainActivity a = app.activity.get();
            assertTrue(app.idleUntil(() -> "WiFi".equals(text(a, R.id.nw_status)), 10_000));
            a.findViewById(R.id.nw_status).performClick();
            assertTrue(app.idleUntil(() -> "WiFi Mode".equals(sheetText(a, R.id.network_sheet_mode)), 3000));
            // The sheet lists the Wi-Fi and Ethernet addresses, the connectivity and the WPA state
            // that the manager reports.
            assertEquals("127.0.0.1", sheetText(a, R.id.network_sheet_wifi_ip));
            assertEquals("127.0.0.3", sheetText(a, R.id.network_sheet_eth_ip));
            assertEquals("OK", sheetText(a, R.id.network_sheet_connectivity));
            assertEquals("COMPLETED", sheetText(a, R.id.network_sheet_wpa_state));

            confirm(app, a, R.id.network_sheet_hotspot_button);
            // Right after the confirm, the badge shows the pending mark until the switch is
            // reported done.
            assertEquals("···", text(a, R.id.nw_status));
            assertTrue(app.idleUntil(() -> "HOTSPOT".equals(text(a, R.id.nw_status)), 5000));
            // The title follows the active interface's address with port 8300, here the hotspot's.
            assertEquals("127.0.0.2:8300", a.getSupportActionBar().getTitle().toString());
            assertTrue(app.idleUntil(() -> "Hotspot Mode".equals(sheetText(a, R.id.network_sheet_mode)), 1000));

            confirm(app, a, R.id.network_sheet_wifi_button);
            assertEquals("···", text(a, R.id.nw_status));
            assertTrue(app.idleUntil(() -> "WiFi".equals(text(a, R.id.nw_status)), 5000));
            assertEquals("127.0.0.1:8300", a.getSupportActionBar().getTitle().toString());

            // With switching off the manager never completes the switch, so the pending state can
            // only end through the UI timeout.
            app.netmgr.setSwitching(false);
            confirm(app, a, R.id.network_sheet_hotspot_button);
            // The badge dims while a switch is pending.
            assertTrue(app.idleUntil(() -> a.findViewById(R.id.nw_status).getAlpha() < 1, 2000));
            assertEquals("···", text(a, R.id.nw_status));
            // Idling the main looper for the whole override timeout makes the UI give up on the
            // switch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NetworkManagerConfig.OVERRIDE_UI_TIMEOUT_MILLIS));
            String failed = a.getString(R.string.network_switch_failed);
            assertTrue(app.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
            // After the failure the badge goes back to the mode it had before.
            assertEquals("WiFi", text(a, R.id.nw_status));
        }
    }

    @Test
    public void menuSheetTurnsTheManagerOffAndOnAndResetsItAndTheBadgeShowsTheDaemonDown() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            MainActivity a = app.activity.get();
            assertTrue(app.idleUntil(() -> "WiFi".equals(text(a, R.id.nw_status)), 10_000));
            // Opens the same sheet from the menu item instead of the badge.
            a.onOptionsItemSelected(new RoboMenuItem(R.id.open_network));
            assertTrue(app.idleUntil(() -> sheet(a, R.id.network_sheet_enabled_switch) != null, 3000));
            View enabled = sheet(a, R.id.network_sheet_enabled_switch);

            enabled.performClick();
            // The enabled flag is read from the manager's status map, so each click is checked
            // where it takes effect.
            assertTrue(app.idleUntil(() -> !(Boolean) app.netmgr.status().get("enabled"), 3000));
            enabled.performClick();
            assertTrue(app.idleUntil(() -> (Boolean) app.netmgr.status().get("enabled"), 3000));
            // A confirmed reset also leaves the manager disabled.
            confirm(app, a, R.id.network_sheet_reset_button);
            assertTrue(app.idleUntil(() -> !(Boolean) app.netmgr.status().get("enabled"), 3000));

            app.netmgr.stop();
            // Once the manager is stopped, the badge shows ? within 8 s.
            assertTrue(app.idleUntil(() -> "?".equals(text(a, R.id.nw_status)), 8000));
            // The Ethernet dot turns grey at the same time.
            assertEquals(R.drawable.grey_circle, shadowOf(a.findViewById(R.id.eth_status).getBackground()).getCreatedFromResId());
        }
    }
}
