/*
 * Walks the user through connecting. On start it tries to enable a Wi-Fi hotspot, then shows
 * either a Wi-Fi join QR code or a QR code with the frontend address on port 8300. ZXing encodes
 * each payload into a 160x160 bitmap, which is placed in the layout's image view with a label.
 * While the hotspot QR is shown, a handler polls the ARP table every 300 ms. It switches to the
 * frontend QR once the client count rises or the user presses the button. Hotspot control uses
 * reflection on hidden WifiManager methods, and the button's text decides whether a press forces
 * detection or finishes the activity.
 */
package nl.zendefen.smartpano.mms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

import java.io.BufferedReader
import java.io.FileReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.SecureRandom

// This activity guides the user into connecting by means of showing informative QR codes
// The QR codes are drawn (therefore encoding of the payload) onto a Bitmap
// This class also sets up a Wi-Fi hotspot
class ClientConnect : AppCompatActivity() {
    /**
     * Set by onDone so the next poll in detectClients shows the frontend QR even if no new client
     * appeared; showFrontendQR clears it again.
     */
    private var detection_forced = false
    private lateinit var wifiManager: WifiManager
    private val handler = Handler()

    // Case activity has been created: get the WifiManager and set the layout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wifiManager = applicationContext.getSystemService(
            Context.WIFI_SERVICE
        ) as WifiManager

        setContentView(R.layout.connect_popup)
    }

    // Case activity is no longer visible: stop polling for clients; onStart polls again
    override fun onStop() {
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    // Case activity is loading
    override fun onStart() {
        super.onStart()

        val dhcpInfo = wifiManager.dhcpInfo

        // The frontend QR is shown directly only when the hotspot could not be enabled and DHCP
        // reports a nonzero address. In every other case, including a successful hotspot start, it
        // waits for clients.
        if (!startHotspot() && dhcpInfo.ipAddress != 0) {
            showFrontendQR()
        } else {
            detectClients()
            showHotspotQR()
        }

    }

    // Start the WiFi Hotspot, with a random key made on the first start and kept in the screen's
    // preferences, so clients that joined once can join again
    fun startHotspot(): Boolean {
        val wifiConfiguration = WifiConfiguration()
        val preferences = getPreferences(Context.MODE_PRIVATE)
        wifiConfiguration.preSharedKey = preferences.getString("hotspot_key", null)
            ?: "%016x".format(SecureRandom().nextLong()).also { preferences.edit().putString("hotspot_key", it).apply() }
        wifiConfiguration.SSID = "SmartPano Demo 1"
        return setWifiApEnabled(wifiConfiguration, true)
    }

    // Displaying the wifi QR-code string
    fun showHotspotQR() {
        // Get the hotspot's config, so we know what to tell clients
        val wifiApConfiguration = getWifiApConfiguration() ?: return
        // Generate the QR image to be shown from the hotspot config content
        val qrCode = getQrCodeBitmap("WIFI:S:${wifiApConfiguration.SSID};T:WPA;P:${wifiApConfiguration.preSharedKey};;")
        // Change the text on the button for the user to press when the clients is ready(connected)
        findViewById<Button>(R.id.connect_button)!!.text = "I am connected"
        // The payload above uses the standard Wi-Fi QR format; for example, SSID SmartPano Demo 1
        // gives WIFI:S:SmartPano Demo 1;T:WPA;P:<key>;;.
        showQRCode(qrCode, R.string.scan_hotspot_qr)
    }

    // When a client has connected (or the user says so), display the frontend address in a QR code
    fun showFrontendQR() {
        detection_forced = false
        Log.d(baseContext.packageName, "Hotspot IP: ${getHotspotIP()}")
        // Shows a QR Code with a link to the Frontend
        val qrCode = getQrCodeBitmap("http:/${getHotspotIP()}:8300")
        // Change the text of the button for user to press when done
        findViewById<Button>(R.id.connect_button)!!.text = "Done"
        showQRCode(qrCode, R.string.scan_frontend_qr)
    }

    fun showQRCode(qrCode: Bitmap, label: Int) {
        val qrView = findViewById<ImageView>(R.id.qr_view)!!
        val labelView = findViewById<TextView>(R.id.qr_label)!!
        qrView.setImageBitmap(qrCode)
        labelView.setText(label)
    }

    // Case the done / I'm connected button was pressed
    fun onDone(view: View) {
        // The button text set by the two show methods is the only record of the current step: Done
        // finishes, anything else forces detection.
        val button = view as Button
        Log.wtf(baseContext.packageName, "Button text: ${button.text}")
        if (button.text == "Done") {
            Log.wtf(baseContext.packageName, "Ending connect activity")
            finish()
        } else {
            detection_forced = true
        }
    }

    // Generate a QR code given a text payload
    fun getQrCodeBitmap(qrCodeContent: String): Bitmap {
        val startTime = SystemClock.elapsedRealtimeNanos()
        val hints = HashMap<EncodeHintType, Any>()
        // Uses a one-module quiet zone instead of ZXing's default of four, leaving more of the 160
        // pixels for the code itself.
        hints.put(EncodeHintType.MARGIN, 1) /* default = 4 */
        val bitMatrix: BitMatrix =
            QRCodeWriter().encode(qrCodeContent, BarcodeFormat.QR_CODE, 160, 160, hints)
        Log.d(
            getString(R.string.app_name),
            "Starting up QR generation took: ${(SystemClock.elapsedRealtimeNanos() - startTime) / 1000000}ms"
        )
        val bmp = Bitmap.createBitmap(160, 160, Bitmap.Config.RGB_565)
        // Copies every module of the 160x160 matrix into the bitmap: set bits become black, unset
        // bits white.
        for (x in 0..159) {
            for (y in 0..159) {
                bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        Log.d(
            getString(R.string.app_name),
            "Total QR generation took: ${(SystemClock.elapsedRealtimeNanos() - startTime) / 1000000}ms"
        )

        return bmp
    }

    fun detectClients() {
        var lastClientCount = getClientCount()
        // Check for amount of clients every 300ms
        handler.removeCallbacksAndMessages(null)

        handler.post(object : Runnable {
            override fun run() {
                val nClients = getClientCount()
                // A count at or below the last one becomes the new baseline; a rise or a forced
                // detection shows the frontend QR. Example: baseline 2, then a count of 1 sets the
                // baseline to 1, then a count of 2 triggers. A trigger does not raise the
                // baseline, so each tick repeats the switch while the count stays higher.
                if (nClients <= lastClientCount && !detection_forced) {
                    lastClientCount = nClients
                } else {
                    // Display the QR code on UI thread
                    handler.post(object : Runnable {
                        override fun run() {
                            showFrontendQR()
                        }
                    })
                }
                handler.postDelayed(this, 300)
            }
        })
    }

    fun getClientCount(): Int {
        try {

            val br = BufferedReader(
                FileReader("/proc/net/arp")
            )

            // Counts every line of the ARP table, header included, so the value is only useful for
            // comparing against earlier counts; any read error gives 0.
            return br.readLines().size
        } catch (e: Exception) {
            Log.d(baseContext.packageName, "Error getting clients", e);
        }
        return 0;
    }

    // Hotspot functionality
    fun setWifiApEnabled(
        wifiConfig: WifiConfiguration,
        enabled: Boolean
    ): Boolean {
        try {
            // setWifiApEnabled is not part of the public WifiManager API, so it is looked up by
            // reflection; any failure returns false.
            val method = wifiManager.javaClass.getMethod(
                "setWifiApEnabled",
                WifiConfiguration::
                class.java,
                Boolean::class.java
            )
            return method.invoke(wifiManager, wifiConfig, enabled) as Boolean
        } catch (e: Exception) {
            return false
        }
    }

    private fun getWifiApConfiguration(): WifiConfiguration? {
        return try {
            val method = wifiManager.javaClass.getMethod("getWifiApConfiguration")
            method.invoke(wifiManager) as WifiConfiguration
        } catch (e: java.lang.Exception) {
            Log.e(
                this.javaClass.toString(),
                "Error retrieving Wifi Hotspot configuation.",
                e
            )
            null
        }
    }

    companion object {
        fun getHotspotIP(): InetAddress? {
            System.setProperty("java.net.preferIPv4Stack", "true");

            // Look up the first IPv4 address of the wlan0 interface
            try {
                val networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    val networkInterface = networkInterfaces.nextElement()
                    if (networkInterface.name == "wlan0") {
                        // Only the first IPv4 address of wlan0 is used. If there is none, the
                        // result is null, the same as when no wlan0 exists.
                        return networkInterface.interfaceAddresses.firstOrNull { it.address is Inet4Address }?.address
                    }
                }
            } catch (e: IndexOutOfBoundsException) {
                // wlan0 has no address
            }
            return null


        }
    }

}
