/*
 * Drives the client-connect screen through its two QR steps. With no Wi-Fi address and a
 * configured hotspot, the screen first shows the hotspot QR. A button press moves it to the
 * frontend QR, and a second press closes it. A second case leaves the hotspot configuration unset
 * and only checks that the screen stays open. Each case sets the Wi-Fi state through the
 * WifiManager shadow before building the activity, so the state is in place when the screen
 * starts.
 */
package nl.zendefen.smartpano.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientConnectTest {
    @Test
    public void hotspotQrThenTheButtonShowsTheFrontendQrAndDoneClosesTheScreen() {
        // A device without a Wi-Fi address, with its hotspot configured. Android 15's WifiManager has no hidden
        // setWifiApEnabled any more, so the app's own start of the hotspot fails here and the hotspot QR shows.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // An empty DhcpInfo is how the test leaves the device without a Wi-Fi address.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        WifiConfiguration hotspot = new WifiConfiguration();
        hotspot.SSID = "SmartPano Demo 1";
        hotspot.preSharedKey = "12345678";
        wifi.setWifiApConfiguration(hotspot);

        ClientConnect screen = Robolectric.buildActivity(ClientConnect.class).setup().get();
        TextView label = screen.findViewById(R.id.qr_label);
        Button button = screen.findViewById(R.id.connect_button);
        assertEquals(screen.getString(R.string.scan_hotspot_qr), label.getText().toString());
        assertEquals("I am connected", button.getText().toString());

        // no new client in /proc/net/arp: the button says the client is there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms of idling the label has not moved on by itself; only the button press
        // advances it.
        assertEquals(screen.getString(R.string.scan_hotspot_qr), label.getText().toString());
        button.performClick();
        // The 600 ms idle lets the work the click posts to the main looper run before the label is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(screen.getString(R.string.scan_frontend_qr), label.getText().toString());
        assertEquals("Done", button.getText().toString());

        button.performClick();
        // The second click, now on the Done button, finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aHotspotWhoseConfigurationCantBeReadStillOpensTheScreen() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // No setWifiApConfiguration call here, so the hotspot configuration is left unset;
        // building the screen must still not finish it.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());

        ClientConnect screen = Robolectric.buildActivity(ClientConnect.class).setup().get();
        assertFalse(screen.isFinishing());
    }
}
