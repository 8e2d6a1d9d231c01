package nl.zendefen.smartpano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import nl.zendefen.smartpano.AppRun;
import nl.zendefen.smartpano.mms.ClientConnect;
import nl.zendefen.smartpano.mms.R;
import nl.zendefen.smartpano.mms.network.NetworkBottomSheetFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the text of the TextView with the given id.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsAddressBadgesAndRecButtonWithTheWorkerRegistered() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            // The badge is polled for up to 5 s instead of being read once right after launch.
            assertTrue(app.idleUntil(() -> "WiFi".equals(text(a, R.id.nw_status)), 5000));
            assertEquals("127.0.0.1:8300", a.getSupportActionBar().getTitle().toString());
            assertTrue(app.idleUntil(() -> "ETH".equals(text(a, R.id.eth_status)), 5000));
            assertEquals(a.getString(R.string.start_record), text(a, R.id.record_button));
            assertTrue(app.idleUntil(() -> MainActivityKt.getRecorderService() != null, 2000));
        }
    }

    @Test
    public void menuItemsDoTheirJobs() throws Exception {
        try (AppRun app = AppRun.start(folder.getRoot().toPath())) {
            MainActivity a = app.activity.get();
            assertTrue(app.registered());
            // A PopupMenu supplies an empty Menu for the activity's onCreateOptionsMenu to fill;
            // it must return true.
            Menu menu = new PopupMenu(a, a.findViewById(R.id.nw_status)).getMenu();
            assertTrue(a.onCreateOptionsMenu(menu));

            a.onOptionsItemSelected(menu.findItem(R.id.show_ip_address));
            assertEquals("127.0.0.1:8300", ShadowToast.getTextOfLatestToast());

            a.onOptionsItemSelected(menu.findItem(R.id.open_settings));
            // getNextStartedActivity removes the intent it returns, so each menu item's intent is
            // read right after its click.
            Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

            a.onOptionsItemSelected(menu.findItem(R.id.open_connect));
            Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // setup runs the activity through create, start and resume, so the QR image and label
            // are set before they are read.
            ClientConnect screen = Robolectric.buildActivity(ClientConnect.class, connect).setup().get();
            ImageView qr = screen.findViewById(R.id.qr_view);
            assertTrue(qr.getDrawable() instanceof BitmapDrawable);
            assertEquals(screen.getString(R.string.scan_frontend_qr), ((TextView) screen.findViewById(R.id.qr_label)).getText().toString());

            a.onOptionsItemSelected(menu.findItem(R.id.open_network));
            // The sheet's fragment is found by tag only once its transaction has run, so it is
            // polled for up to 2 s.
            assertTrue(app.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(NetworkBottomSheetFragment.TAG) != null, 2000));
            NetworkBottomSheetFragment sheet = (NetworkBottomSheetFragment) a.getSupportFragmentManager().findFragmentByTag(NetworkBottomSheetFragment.TAG);
            assertTrue(sheet.getDialog().isShowing());
            assertNotNull(sheet.getView().findViewById(R.id.network_sheet_mode));
        }
    }
}
