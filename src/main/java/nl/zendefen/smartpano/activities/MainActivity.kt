/*
 * Main screen of the recorder app. onCreate loads the configuration, sets up file and logcat
 * logging, installs a process-wide crash handler that can restart the app, starts the watchdog,
 * binds RecorderService and keeps the title showing the device IP through broadcasts and a retry
 * loop. Once the service connects or the MMS manager becomes available, registerListeners wires
 * GPS, NMEA and battery updates. While the activity is resumed, a one-second poll of the
 * network-manager module feeds a small state machine (the @Volatile override fields) that the
 * hotspot/Wi-Fi switch actions start and the poll ticks resolve as success or timeout. The badges
 * and the title are redrawn from that state.
 */
package nl.zendefen.smartpano.activities

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlin.system.exitProcess

import nl.zendefen.android.platform.AndroidPlatform
import nl.zendefen.core.API
import nl.zendefen.core.Logger
import nl.zendefen.mms.core.protocol.enums.SystemStatus
import nl.zendefen.smartpano.Globals
import nl.zendefen.smartpano.RecorderService
import nl.zendefen.smartpano.Utilities
import nl.zendefen.smartpano.mms.ClientConnect
import nl.zendefen.smartpano.mms.Logfile
import nl.zendefen.smartpano.mms.R
import nl.zendefen.smartpano.mms.Status
import nl.zendefen.smartpano.mms.listeners.MyLocationListener
import nl.zendefen.smartpano.mms.listeners.NmeaListener
import nl.zendefen.smartpano.mms.listeners.SensorListener
import nl.zendefen.smartpano.mms.network.NetworkBottomSheetFragment
import nl.zendefen.smartpano.mms.network.NetworkManagerClient
import nl.zendefen.smartpano.mms.network.NetworkStatusResponse
import nl.zendefen.smartpano.mms.network.NetworkUiState
import nl.zendefen.smartpano.mms.network.ethBadgeStateFor
import nl.zendefen.smartpano.mms.network.networkBadgeStateFor
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorkerConfig
import nl.zendefen.smartpano.watchdog.AppWatchdog
import nl.zendefen.utils.SatelliteApps

internal val logtag = "MainActivity"           // log tag used for Android Logger

lateinit var mHandler      : Handler                               // Handler used for periodic updates
lateinit var locationManager : LocationManager                     // LocationManager used to retrieve GPS information
lateinit var locationListener: LocationListener
lateinit var nmeaListener    : NmeaListener                        // NMEA messages (GPS sentences) listener
lateinit var batManager      : BatteryManager
lateinit var alarmManager    : AlarmManager
lateinit var runtime         : Runtime

var  defaultVideoDataSource = "SensorFused"                        // Default video data source option
val  gpsLogger = Logfile()                                         // General GPS log file
val  smdLogger = Logfile()                                         // Zendefen compatible log file
lateinit var sensorListener  : SensorListener                      // Sensor listener
var  config : SmartPanoVideoWorkerConfig? = null                   // Chosen config interface
var  logfile : AutoCloseable? = null                               // File which keeps logs
/**
 * Control reads this on every call, so its methods act on whichever service was last stored here.
 */
var  recorderService : RecorderService? = null                     // Reference to the recording service

/**
 * Acts as its own ServiceConnection for RecorderService and as the onMMSAvailable callback; both
 * onServiceConnected and available() lead into registerListeners.
 */
class MainActivity : AppCompatActivity(), ServiceConnection, onMMSAvailable {
    /**
     * Set in onCreate to a weak reference to this activity.
     */
    var weakActivity: WeakReference<MainActivity>? = null
    /**
     * Set true by the delayed runnable in onStart; once true, later onStart calls skip registering
     * the external-GPS receiver and the gpsTagger.
     */
    private var init = false
    // The battery receiver that registerListeners registered last
    private var batteryReceiver: BroadcastReceiver? = null

    // ----- Network manager integration -----
    // The state below is written on the main thread and also read from the background
    // executor threads, so it is marked @Volatile for cross-thread visibility.
    @Volatile private var networkLastStatus: NetworkStatusResponse? = null
    /**
     * True after the last poll returned a status, false after it threw; the badge helpers and the
     * failure-clearing rule both read it.
     */
    @Volatile private var networkStatusReachable = false
    /**
     * True from startNetworkOverride until a poll tick decides success or the 100 s timeout; while
     * true, further override requests are ignored.
     */
    @Volatile private var networkOverrideInProgress = false
    /**
     * Set on timeout; cleared by a new override or by a later poll that finds the module reachable
     * and not busy.
     */
    @Volatile private var networkOverrideFailed = false
    /**
     * Mode names that count as success for the pending override, e.g. {"client", "dual"} for the
     * Wi-Fi switch.
     */
    @Volatile private var networkOverrideTargetModes: Set<String> = emptySet()
    /**
     * Uses elapsedRealtime, which is monotonic, so wall-clock changes cannot shorten or stretch
     * the 100 s timeout.
     */
    @Volatile private var networkOverrideStartedAtMillis = 0L
    /**
     * Becomes true once a poll during the override reports busy; after that, any later non-busy
     * status counts as success whatever the mode.
     */
    @Volatile private var networkOverrideConfirmedStarted = false
    /**
     * Non-null while polling runs; startNetworkStatusPolling uses it as a guard against starting a
     * second loop.
     */
    private var networkPollHandler: Handler? = null
    private var networkBlinkHandler: Handler? = null
    /**
     * Flipped every 500 ms; it only has an effect when the computed badge state asks for blinking.
     */
    private var networkBadgeBlinkOn = true
    private val networkClient = NetworkManagerClient()
    /**
     * Status polls and override requests use separate single-thread executors, so an override call
     * does not queue in front of the polls; each executor runs its own calls one at a time.
     */
    private val networkStatusExecutor = Executors.newSingleThreadExecutor()
    private val networkOverrideExecutor = Executors.newSingleThreadExecutor()

    /**
     * Runs on the main looper: each tick hands the blocking getStatus call to the status executor
     * and posts the outcome back with runOnUiThread. As a result, the state writes and
     * onNetworkPollTick run on the main thread.
     */
    private fun startNetworkStatusPolling() {
        if (networkPollHandler != null) return
        val pollHandler = Handler(Looper.getMainLooper())
        networkPollHandler = pollHandler
        val poll = object : Runnable {
            override fun run() {
                // The request runs off the main thread; the next tick is scheduled right away, so
                // a slow getStatus makes requests wait in line on the single executor thread.
                networkStatusExecutor.execute {
                    try {
                        val s = networkClient.getStatus()
                        runOnUiThread {
                            networkStatusReachable = true
                            networkLastStatus = s
                            onNetworkPollTick(s)
                        }
                    } catch (ex: Exception) {
                        // Keep last value and re-try next tick.
                        Logger.debug(logtag, "Network status poll failed (will retry): ${ex.message}")
                        runOnUiThread {
                            networkStatusReachable = false
                            onNetworkPollTick(null)
                        }
                    }
                }
                // Rescheduled whether the request succeeded or not; only stopNetworkStatusPolling
                // ends the loop.
                pollHandler.postDelayed(this, 1000L)
            }
        }
        // The first poll runs immediately instead of after one second.
        pollHandler.post(poll)

        // Separate 500 ms blink tick for the mid-switch state.
        val blinkHandler = Handler(Looper.getMainLooper())
        networkBlinkHandler = blinkHandler
        val blink = object : Runnable {
            override fun run() {
                networkBadgeBlinkOn = !networkBadgeBlinkOn
                updateNetworkBadge()
                blinkHandler.postDelayed(this, 500L)
            }
        }
        // The first blink flip comes after 500 ms; the call below paints the current state
        // straight away.
        blinkHandler.postDelayed(blink, 500L)
        updateNetworkBadge()
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending poll and blink runnable; clearing the
     * fields lets the next onResume start fresh loops.
     */
    private fun stopNetworkStatusPolling() {
        networkPollHandler?.removeCallbacksAndMessages(null)
        networkPollHandler = null
        networkBlinkHandler?.removeCallbacksAndMessages(null)
        networkBlinkHandler = null
    }

    /**
     * Resolves a pending override from each poll result. Example: a Wi-Fi switch starts at t=0, a
     * poll sees busy, so the start is confirmed; a later poll sees busy=false with mode "client",
     * which is success. If the module never reports busy and its mode stays "hotspot", the first
     * non-busy tick at or after 100 000 ms marks failure and shows a toast. A null status
     * (unreachable) can never count as success.
     */
    private fun onNetworkPollTick(status: NetworkStatusResponse?) {
        if (networkOverrideInProgress) {
            val midSwitch = status?.busy == true
            // reachedTarget needs a non-null, non-busy status whose mode is one of the target
            // modes.
            val reachedTarget = status != null && !midSwitch && status.mode != null &&
                    networkOverrideTargetModes.contains(status.mode)
            if (midSwitch) {
                // Switch really started: from now on, going un-busy means success.
                networkOverrideConfirmedStarted = true
            } else if (reachedTarget || (status != null && !midSwitch && networkOverrideConfirmedStarted)) {
                // Either we already saw busy (success) or the target mode is reached.
                networkOverrideInProgress = false
                networkOverrideConfirmedStarted = false
                networkOverrideFailed = false
                networkOverrideTargetModes = emptySet()
            } else if (SystemClock.elapsedRealtime() - networkOverrideStartedAtMillis >= 100_000L) {
                // 100 s elapsed and neither busy nor target mode seen -> fallback shown.
                networkOverrideInProgress = false
                networkOverrideConfirmedStarted = false
                networkOverrideFailed = true
                networkOverrideTargetModes = emptySet()
                Toast.makeText(baseContext, getString(R.string.network_switch_failed), Toast.LENGTH_LONG).show()
            }
        } else if (networkOverrideFailed && networkStatusReachable && status != null && !status.busy) {
            // The failure state clears once the module is reachable and idle again.
            networkOverrideFailed = false
        }
        // Every tick redraws the badge and the title, because the status wlan0Ip feeds
        // getCurrentIpAddressWithPort.
        updateNetworkBadge()
        // The IP with port in the title reflects the current mode.
        supportActionBar?.title = getCurrentIpAddressWithPort()
    }

    /**
     * Called from poll ticks, blink ticks and override start; it returns early when the current
     * layout has no nw_status view. networkBadgeStateFor chooses the drawable, the text and
     * whether the state blinks.
     */
    private fun updateNetworkBadge() {
        val badge = findViewById<TextView>(R.id.nw_status) ?: return
        val state = networkBadgeStateFor(networkLastStatus, networkStatusReachable, networkOverrideInProgress)
        badge.setBackgroundResource(state.drawableRes)
        badge.text = state.text
        // During the mid-switch (blinking) state alternate fully visible / faint so the blink
        // stands out clearly; the other states stay fully opaque.
        badge.alpha = if (state.blink && !networkBadgeBlinkOn) 0.25f else 1.0f

        // The Ethernet badge is optional in the layout and is only updated when present.
        val ethBadge = findViewById<TextView>(R.id.eth_status)
        if (ethBadge != null) {
            val ethState = ethBadgeStateFor(networkLastStatus, networkStatusReachable)
            ethBadge.setBackgroundResource(ethState.drawableRes)
            ethBadge.text = ethState.text
        }
    }

    /**
     * Battery (charge) badge: shows the battery level as text with a green background when
     * charging, red at 20% or less, grey otherwise. Driven by the ACTION_BATTERY_CHANGED broadcast.
     */
    private fun updateChargeBadge(charging: Boolean, level: Int) {
        // Example: level 15 while charging gives a green badge, level 15 not charging gives red,
        // and level 21 gives grey; a level outside 0..100, such as -1, shows "BAT".
        val badge = findViewById<TextView>(R.id.charge_status) ?: return
        badge.text = if (level in 0..100) "$level%" else "BAT"
        badge.setBackgroundResource(
            when {
                charging -> R.drawable.green_circle
                level in 0..20 -> R.drawable.red_circle
                else -> R.drawable.grey_circle
            }
        )
    }

    /** Snapshot of the network state for the bottom sheet ([NetworkBottomSheetFragment]). */
    fun getNetworkUiState() = NetworkUiState(
        networkLastStatus,
        networkStatusReachable,
        networkOverrideInProgress,
        networkOverrideFailed
    )

    // ----- Network manager actions -----
    // Switches to hotspot mode.
    fun startNetworkOverrideToHotspot() =
        startNetworkOverride(setOf("hotspot")) { networkClient.postHotspotStart() }

    // Switches to Wi-Fi; the "client" and "dual" modes both count as reached.
    fun startNetworkOverrideToWifi() =
        startNetworkOverride(setOf("client", "dual")) { networkClient.postWifiConnect() }

    /**
     * Marks the blinking transition state and runs [call] in the background. An IOException
     * is expected when the switch drops the connection to the module; every exception is
     * caught so the background thread never crashes the app. The actual result is read via
     * status polling.
     */
    private fun startNetworkOverride(targetModes: Set<String>, call: () -> Unit) {
        // Returns early while a switch is pending, so repeated taps during a switch send no extra
        // requests.
        if (networkOverrideInProgress) return
        networkOverrideInProgress = true
        networkOverrideConfirmedStarted = false
        networkOverrideFailed = false
        networkOverrideTargetModes = targetModes
        // Start time used by onNetworkPollTick for the 100 000 ms timeout.
        networkOverrideStartedAtMillis = SystemClock.elapsedRealtime()
        // Paints the blinking state at once instead of waiting up to a second for the next poll.
        updateNetworkBadge()
        // Queued on the override executor; the outcome is judged only by later poll ticks, never
        // by this call's return.
        networkOverrideExecutor.execute {
            try {
                call()
            } catch (ex: IOException) {
                // Expected: network socket drops while the module switches.
                Logger.debug(logtag, "Network override call ended with IOException (expected on self-disconnect): ${ex.message}")
            } catch (ex: Exception) {
                Logger.error(logtag, "Unexpected exception during network override call: ${ex.message}")
            }
        }
    }

    // Toggles the network-manager on or off.
    fun setNetworkManagerEnabled(enabled: Boolean) {
        // Runs in the background; a failure is only logged.
        networkOverrideExecutor.execute {
            try {
                networkClient.patchEnabled(enabled)
            } catch (ex: Exception) {
                Logger.error(logtag, "Could not set network-manager enabled=$enabled: ${ex.message}")
            }
        }
    }

    // Resets the network-manager config.
    fun resetNetworkManagerConfig() {
        networkOverrideExecutor.execute {
            try {
                networkClient.postConfigReset()
            } catch (ex: Exception) {
                Logger.error(logtag, "Could not reset network-manager config: ${ex.message}")
            }
        }
    }

    // Opens the bottom sheet when the badge is clicked.
    fun onNetworkBadgeClick(@Suppress("UNUSED_PARAMETER") view: View) {
        showNetworkBottomSheet()
    }

    private fun showNetworkBottomSheet() {
        // The tag lookup keeps the badge click and the menu item from stacking two sheets.
        if (supportFragmentManager.findFragmentByTag("NetworkBottomSheetFragment") != null) return
        NetworkBottomSheetFragment().show(supportFragmentManager, "NetworkBottomSheetFragment")
    }

    /**
     * The platform context, API and configuration are set up before super.onCreate, so logging and
     * config exist before any view or service work. The crash handler and the watchdog are
     * installed before the layout is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidPlatform.setContext(baseContext)
        API.initialize()

        Logger.debug(logtag, "MainActivity::onCreate")

        try {
            // If getInstance throws, a default config is created, so the config!! uses below rely
            // on this block always setting it.
            config = SmartPanoVideoWorkerConfig.getInstance()
            Logger.debug(logtag, "Loaded configuration from ${config!!.loadedFilePath}")
        } catch (error: Exception) {
            Logger.error(logtag, "Failed loading app configuration! ${error.message}")
            Logger.debug(logtag, "Continuing with default configuration")
            config = SmartPanoVideoWorkerConfig()
        }

        // Unlike the logcat folder below, a failure here throws out of onCreate.
        if (config!!.enableLogFile) {
            val logfolder = "/storage/self/primary/logging"
            val path = File("$logfolder/smartpanovideo.log").parentFile
            if (!path.exists() && !path.mkdirs()) {
                throw Exception("Cannot create logging folder on internal storage!")
            }
            logfile = Logger.registerLogFile("$logfolder/smartpanovideo.log", true)
        }

        // Capture the device's logcat errors into logging/video.log, rotated over up to
        // 5 x 1 MB files (logcat -r 1024 -n 4).
        val loggingDir = java.io.File("/storage/self/primary/logging")
        // A failure to create the folder only skips the logcat capture.
        if (!loggingDir.isDirectory && !loggingDir.mkdirs()) {
            Logger.error(logtag, "Cannot create ${loggingDir.path}; video.log is not written")
        } else {
            val videoLogPath = java.io.File(loggingDir, "video.log").path
            try {
                // Starts logcat as a separate process writing to video.log; "*:E" limits every tag
                // to error level. The returned Process is not kept.
                Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat", "-f", videoLogPath,
                        "-r", "1024", "-n", "4",   // 4 rotated + active = 5 x 1 MB
                        "MyAppTAG:E",
                        "*:E"
                    )
                )
            } catch (error: Exception) {
                Logger.error(logtag, "Could not start logcat to $videoLogPath: ${error.message}")
            }
        }

        // Global handler for uncaught exceptions: every crash is logged, and a crash on the
        // main thread schedules an automatic restart of the app.
        val mainActivity = this
        // Replaces the process-wide default handler. Crashes on background threads are only
        // logged; only a main-thread crash leads to the restart path, which kills the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            android.util.Log.e(baseContext.packageName, "Uncaught exception in thread ${thread.id}", throwable)
            // Identity check against the main looper's thread decides whether a restart is
            // attempted.
            if (thread === Looper.getMainLooper().thread) {
                mainActivity.restartAfterMainThreadCrash(applicationContext)
            }
        }
        // Start the app watchdog.
        AppWatchdog.start(applicationContext)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        weakActivity = WeakReference(this)
        // Globals.sysStatus is created with this activity before the service is bound.
        Globals.sysStatus = Status(this)

        runtime = Runtime.getRuntime()

        // Create handler for the ui updates
        mHandler = Handler()

        // Create the sensor listener
        sensorListener = SensorListener(this)

        // Bind the recorder service and show the ip address in the title bar
        val intent = Intent(applicationContext, RecorderService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected arrives
        // later and asynchronously, so recorderService is still unset during the rest of onCreate.
        bindService(intent, this, Context.BIND_AUTO_CREATE)
        Utilities.updateIPInfo()
        supportActionBar?.title = getCurrentIpAddressWithPort()
        // Starts the five-second IP retry loop if no IP is known yet.
        this.searchForIpAddressHandler()

        // Required to set ip address without restarting the application
        @Suppress("DEPRECATION")
        val mIntentFilter = IntentFilter().apply {
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(Intent.ACTION_SHUTDOWN)
        }

        // On Wi-Fi or shutdown broadcasts, it starts another IP search when there is no active
        // network or no IP info, then refreshes the title. Each such call creates its own retry
        // loop.
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent?) {
                val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (connManager.activeNetwork == null || Utilities.hasNoIPInformation()) {
                    searchForIpAddressHandler()
                }
                Utilities.updateIPInfo()
                supportActionBar?.title = getCurrentIpAddressWithPort()
                // On device shutdown, the recorder service is stopped through stopFromApp.
                if (i != null && i.action == Intent.ACTION_SHUTDOWN) {
                    recorderService?.stopFromApp()
                }
            }
        }, mIntentFilter)

        // Sensor listener
        sensorListener.start()

        // Start the satellite apps with a loading dialog
        initializeSatelliteAppsWithLoading()
    }

    /**
     * Start the satellite apps with a loading dialog
     */
    private fun initializeSatelliteAppsWithLoading() {
        // A non-cancellable dialog covers the screen until the delayed start below finishes.
        val loadingDialog = ProgressDialog(this@MainActivity)
        loadingDialog.setTitle("Initializing Applications")
        loadingDialog.setCancelable(false)
        loadingDialog.show()

        // Runs on the main thread after 10 s; finally dismisses the dialog even when starting the
        // satellite apps throws.
        Handler().postDelayed({
            try {
                val satelliteApps = SatelliteApps(applicationContext)
                satelliteApps.startSatelliteApps()
            } catch (ex: Exception) {
                Log.e(logtag, "Got error while starting other MMS apps! $ex")
            } finally {
                loadingDialog.dismiss()
            }
        }, 10_000) // 10 seconds delay
    }

    /**
     * Runs on every service connect and every available() callback, so each call replaces the
     * listeners and the battery receiver that the call before registered. The NMEA listener gets
     * whatever MMS worker the service has at that moment, which is null if the service is not bound.
     */
    private fun registerListeners() {
        if (::locationListener.isInitialized) {
            locationManager.removeUpdates(locationListener)
            locationManager.removeNmeaListener(nmeaListener)
        }
        batteryReceiver?.let { unregisterReceiver(it) }
        // Get the location manager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Define a listener that responds to location updates
        locationListener = MyLocationListener()

        Logger.debug(logtag, String.format("%s, %s", "Worker Instance = ", recorderService?.getMMSWorker()))
        // Define a NMEA listener, to ask for the GPS mode
        nmeaListener = NmeaListener(this, recorderService?.getMMSWorker())

        // Battery manager, used for the battery level.
        batManager = baseContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Alarm manager
        alarmManager = baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Enable GPS tracking if required
        if (config!!.useInternalGpsImu) {
            // Both location permissions must already be granted; otherwise no GPS or NMEA updates
            // are registered, and nothing here requests the permissions.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Register the listener with the Location Manager to receive location updates
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    Globals.gpsMinTimeInterval, Globals.gpsMinDistanceInterval, locationListener
                )
                // Register the nmea listener for getting more info about the gps state
                locationManager.addNmeaListener(nmeaListener)
                // Logged only when the location and NMEA listeners were registered.
                Log.d(this.javaClass.simpleName, "Requesting location updates")
            }
        }

        // Get battery charge level
        registerReceiver(
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // -1 when the intent or the extra is missing, which counts as unplugged.
                val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
                // Globals.batCharge is true only for USB power, whereas the badge's charging flag
                // below also treats any plugged value above 0 as charging.
                Globals.batCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB

                // Get the battery level. The return value is an int ranging from 0 to 100, or -1.
                Globals.batLevelPrevious = Globals.batLevel
                // The level comes from BatteryManager rather than the broadcast extras, and the
                // previous value is kept in batLevelPrevious first.
                Globals.batLevel = batManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                // Get battery temperature. Value is in 1/10 of a degree C.
                Globals.batTemperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
                // EXTRA_STATUS combines with the plug state to decide the green badge.
                val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                // Update the charge badge
                val charging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                        (status == BatteryManager.BATTERY_STATUS_FULL) ||
                        (plugged > 0)
                updateChargeBadge(charging, Globals.batLevel)
            }
        }.also { batteryReceiver = it },
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    /**
     * This function searches for the device its ip address.
     * When called and the device does not have an ip address, the function constantly
     * searches for an ip address. When an ip address is found, the handler that is used,
     * is gracefully disposed and the ip will be shown in the action bar.
     */
    private fun searchForIpAddressHandler() {
        // Handler() binds to the calling thread's looper, here the main thread. The runnable
        // reposts itself every 5 s until Utilities reports IP info; once info is found, nothing is
        // posted again and the loop ends.
        val searchHandler = Handler()
        searchHandler.post(object : Runnable {
            override fun run() {
                if (Utilities.hasNoIPInformation()) {
                    Utilities.updateIPInfo()
                    supportActionBar?.title = getCurrentIpAddressWithPort()
                    if (Utilities.hasNoIPInformation()) {
                        searchHandler.postDelayed(this, 5000L)
                    } else {
                        // Found ip so stop searching
                        searchHandler.removeCallbacks(this)
                    }
                } else {
                    // Found ip so stop searching
                    searchHandler.removeCallbacks(this)
                }
            }
        })
    }

    /**
     * Schedules an automatic restart of the app (at most once per minute) and kills the process.
     */
    private fun restartAfterMainThreadCrash(context: Context) {
        // Example: last restart stored at t-30 000 ms and a crash at t gives 30 000, which is not
        // above 60 000, so there is no restart. At t-90 000 an alarm relaunches the activity 2000
        // ms later. The stored default of 0 means the first crash always restarts. Any Throwable
        // is caught so the process is killed either way.
        try {
            val prefs = context.getSharedPreferences("crash_restart", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // At most ONE automatic restart per minute: if the crash comes back
            // immediately, the app dies for good and a further restart storm helps nobody.
            if (now - prefs.getLong("last_restart_ms", 0) > 60_000) {
                // commit() (synchronous): must be written before the process dies.
                prefs.edit().putLong("last_restart_ms", now).commit()
                val launch = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code; FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
                val pending = PendingIntent.getActivity(
                    context, 50341, launch,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC uses wall-clock time and does not wake a sleeping device.
                alarm.set(AlarmManager.RTC, now + 2000, pending)
                android.util.Log.e(context.packageName, "Main thread crashed: the app restarts in 2 s")
            } else {
                // Crash right after the automatic restart: no loop, a human has to have
                // a look (the crash signature is in the log entry above).
                android.util.Log.e(context.packageName, "Main thread crashed again within a minute: no automatic restart")
            }
        } catch (e: Throwable) {
            android.util.Log.e(context.packageName, "Could not schedule the restart after the crash", e)
        }
        // killProcess ends the process; exitProcess(10) follows in case execution continues.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(10)
    }

    /**
     * Pause
     */
    override fun onPause() {
        // Stops polling so that no background requests or badge updates happen while the activity
        // is not in the foreground.
        super.onPause()
        Logger.debug(logtag, "MainActivity::onPause")
        recorderService?.onPause()
        stopNetworkStatusPolling()
    }

    override fun onResume() {
        super.onResume()
        Logger.debug(logtag, "MainActivity::onResume")
        // Re-inflates the layout on every resume, so later findViewById calls find the new views.
        // The network badges are repainted when polling starts; the charge badge waits for the
        // next battery broadcast.
        setContentView(R.layout.activity_main)

        // recorderService is null on the first resume if binding has not completed yet.
        recorderService?.onResume(this)
        startNetworkStatusPolling()
    }

    override fun onDestroy() {
        Logger.debug(logtag, "Got request to stop destroy/dispose Video Application!!")

        // Stop the watchdog only when the activity is really finishing.
        if (isFinishing) {
            AppWatchdog.stop(applicationContext)
        }

        // Unbind the recorder service
        unbindService(this)

        // Dispose the recorder service.
        recorderService?.onDestroy()
        // Stop the sensor listener
        sensorListener.stop()
        // Stop background executors
        networkStatusExecutor.shutdownNow()
        // shutdownNow drops queued tasks and interrupts a running one; no executor work is
        // accepted after this.
        networkOverrideExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Later onStart calls return here once the delayed runnable has set init.
        if (init) {
            return
        }
        // Remember the time of the last external GPS broadcast.
        registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent?) {
                    // Monotonic timestamp of the most recent external GPS broadcast.
                    Globals.lastExternalGPSNanoTime = android.os.SystemClock.elapsedRealtimeNanos()
                }
            },
            IntentFilter("smdgpsbroadcast")
        )
        // gpsTagger registration and setting init are delayed 100 ms on mHandler.
        val runnable = Runnable {
            Globals.gpsTagger.register()
            init = true
        }
        mHandler.postDelayed(runnable, 100)
    }

    /**
     * Registers the listeners again each time the MMS manager reports availability.
     */
    override fun available() {
        // When mms manager becomes available again
        registerListeners()
    }

    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        Log.i(baseContext.packageName, "Service connected, name: ${className?.className}")

        // Only the RecorderService binding is handled; other services are only logged.
        if (className?.className == "nl.zendefen.smartpano.RecorderService") {
            // The binder is cast to RecorderBinder to get the service instance, which setupPano
            // then attaches to this activity.
            recorderService = (service as RecorderService.RecorderBinder).getService()
            recorderService?.setupPano(this)

            // Register the listeners here aswell, to make sure that when unbinding and binding, the
            // listeners are alive again.
            registerListeners()
        }
    }

    override fun onServiceDisconnected(className: ComponentName?) {
    }

    // Create the action bar
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        // The menu resource is inflated into the given menu before the default handling.
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * When an item from the menu is chosen, execute some commands
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.show_ip_address -> {
                // Shows the same IP:port text as the title.
                Toast.makeText(baseContext, getCurrentIpAddressWithPort(), Toast.LENGTH_LONG).show()
            }
            R.id.open_settings -> {
                val settingsIntent = Intent(baseContext, SettingsActivity::class.java)
                startActivity(settingsIntent)
            }
            R.id.open_connect -> {
                val connectIntent = Intent(baseContext, ClientConnect::class.java)
                startActivity(connectIntent)
            }
            R.id.open_network -> {
                // Opens the same network bottom sheet as a click on the network badge.
                showNetworkBottomSheet()
            }
        }
        // Falls through to the default handling for all items, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * IP address with port, shown as the title.
     */
    private fun getCurrentIpAddressWithPort(): String {
        // Prefer the live status IP; fall back to the last known IP when the status IP is
        // missing or blank.
        val statusIp = networkLastStatus?.wlan0Ip
        // Example: the status wlan0Ip is null or blank, so Utilities.ip_address is used; with a
        // status IP present, the live value wins. Either way, ":8300" is appended.
        val ip = if (statusIp.isNullOrBlank()) Utilities.ip_address else statusIp
        return "$ip:8300"
    }

    /**
     * When the recording button is pressed, start or stop recording.
     */

    fun toggleRecord(@Suppress("UNUSED_PARAMETER") view: View) {
        val currentTime = System.currentTimeMillis()
        // Debounce: taps within 3000 ms of the last accepted tap are ignored. A tap at 10 000 ms
        // is accepted, one at 12 500 is dropped and one at 13 001 is accepted.
        if (currentTime - Globals.mLastRecordingTime > 3000) {
            Globals.mLastRecordingTime = currentTime
            try { // to catch an error when in gps wait state.
                // Stop a session that is recording OR waiting for the GPS fix.
                if (Globals.recording || (recorderService?.isInGpsWait == true)) {
                    // Stops the session through Globals.control; the catch below also falls back
                    // to stopping.
                    Globals.control.stopRecord()
                } else {
                    Globals.control.startRecord()
                }
            } catch (ex: Exception) {
                Log.e(logtag, "Failed to toggle recording! $ex")
                // Stop instead
                Globals.control.stopRecord()
                // Schedule a warning
                recorderService?.getMMSWorker()?.scheduleHubMessage(SystemStatus.Critical, 3000, "Failed to toggle recording! ${ex.message}")
            }
        }
    }
}
