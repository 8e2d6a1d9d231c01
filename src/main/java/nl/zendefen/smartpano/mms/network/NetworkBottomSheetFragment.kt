/*
 * Shows the network daemon's state in a bottom sheet and passes the user's actions to the hosting
 * MainActivity. The fragment makes no network calls of its own. While the sheet is started, a
 * main-thread loop re-renders every view from the activity's networkUiState every 500 ms. The
 * reset, hotspot and WiFi buttons first open a confirmation dialog, and their action runs only if
 * the user confirms. The enabled switch passes its change on at once, then keeps showing the
 * requested value until the polled status reports the same value.
 */
package nl.zendefen.smartpano.mms.network

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import nl.zendefen.smartpano.activities.MainActivity
import nl.zendefen.smartpano.mms.R

class NetworkBottomSheetFragment : BottomSheetDialogFragment() {

    // setChecked() from code re-fires the change listener. This flag marks programmatic
    // changes so only user-driven ones are forwarded to the activity.
    private var applyingEnabledFromState = false

    // The enabled state the user requested, shown on the switch until the daemon's status
    // reports the same value.
    private var pendingEnabled: Boolean? = null

    /**
     * Bound to the main looper, so refreshViews always runs on the UI thread and can touch views
     * directly.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each render, so from a start at 0 ms it renders at 0, 500, 1000 ms and
     * so on until onStop clears the handler.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshViews()
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MILLIS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.network_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.network_sheet_reset_button)!!.setOnClickListener {
            confirmSwitch(
                titleRes = R.string.network_confirm_reset_title,
                messageRes = R.string.network_confirm_reset_message,
            ) {
                (activity as? MainActivity)?.resetNetworkManagerConfig()
                // Makes the switch show off until the daemon's status reports enabled=false, even
                // though the next poll may still say true.
                pendingEnabled = false
                // Renders at once so the confirmed action shows without waiting up to 500 ms for
                // the next tick.
                refreshViews()
            }
        }
        view.findViewById<SwitchCompat>(R.id.network_sheet_enabled_switch)!!.setOnCheckedChangeListener { _, isChecked ->
            if (applyingEnabledFromState) {
                return@setOnCheckedChangeListener
            }
            // Set before the activity call, so a refresh that runs before the daemon catches up
            // does not snap the switch back to the old value.
            pendingEnabled = isChecked
            (activity as? MainActivity)?.setNetworkManagerEnabled(isChecked)
        }
        view.findViewById<Button>(R.id.network_sheet_hotspot_button)!!.setOnClickListener {
            confirmSwitch(
                titleRes = R.string.network_confirm_to_hotspot_title,
                messageRes = R.string.network_confirm_to_hotspot_message,
            ) {
                (activity as? MainActivity)?.startNetworkOverrideToHotspot()
                refreshViews()
            }
        }
        view.findViewById<Button>(R.id.network_sheet_wifi_button)!!.setOnClickListener {
            confirmSwitch(
                titleRes = R.string.network_confirm_to_wifi_title,
                messageRes = R.string.network_confirm_to_wifi_message,
            ) {
                (activity as? MainActivity)?.startNetworkOverrideToWifi()
                refreshViews()
            }
        }
    }

    private fun confirmSwitch(titleRes: Int, messageRes: Int, onConfirm: () -> Unit) {
        // If the fragment is detached, no dialog is shown and onConfirm never runs.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(R.string.network_confirm_switch) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.network_confirm_cancel, null)
            .show()
    }

    override fun onStart() {
        super.onStart()
        // Uses post rather than postDelayed, so the first render happens right away instead of
        // after one interval.
        refreshHandler.post(refreshRunnable)
    }

    override fun onStop() {
        // Passing null removes every pending message on this handler, including the
        // self-rescheduled runnable, which would otherwise keep running after the sheet stops.
        refreshHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    private fun refreshViews() {
        // These early returns skip only the render, because the runnable still reposts itself
        // afterwards.
        val activity = this.activity as? MainActivity ?: return
        val root = view ?: return
        val pollState = activity.getNetworkUiState()
        val status = pollState.status

        val modeRaw = status?.mode
        // "client" and "dual" both count as WiFi. An unrecognised mode string is shown as it
        // stands, and a null status or null mode falls back to the placeholder.
        root.findViewById<TextView>(R.id.network_sheet_mode)!!.text = when (modeRaw) {
            "client", "dual" -> "WiFi Mode"
            "hotspot" -> "Hotspot Mode"
            "init" -> "Starting…"
            else -> status?.mode ?: PLACEHOLDER
        }
        root.findViewById<TextView>(R.id.network_sheet_wifi_ip)!!.text = status?.wlan0Ip ?: PLACEHOLDER
        root.findViewById<TextView>(R.id.network_sheet_eth_ip)!!.text = status?.eth0Ip ?: PLACEHOLDER
        // A null status shows the placeholder, not "No internet", so "not polled yet" stays
        // distinct from "offline".
        root.findViewById<TextView>(R.id.network_sheet_connectivity)!!.text = when {
            status == null -> PLACEHOLDER
            status.connectivity -> "OK"
            else -> "No internet"
        }
        root.findViewById<TextView>(R.id.network_sheet_wpa_state)!!.text = status?.wpaState ?: PLACEHOLDER

        val progressText = root.findViewById<TextView>(R.id.network_sheet_progress)!!
        val hotspotButton = root.findViewById<Button>(R.id.network_sheet_hotspot_button)!!
        val wifiButton = root.findViewById<Button>(R.id.network_sheet_wifi_button)!!

        // The button for the mode we're currently in is hidden.
        hotspotButton.visibility = if (modeRaw == "hotspot") View.GONE else View.VISIBLE
        // When the mode is "init", unknown or null, neither branch matches, so both buttons stay
        // visible.
        wifiButton.visibility = if (modeRaw == "client" || modeRaw == "dual") View.GONE else View.VISIBLE

        // With no status yet, enabled defaults to true. For example, the user turns the switch
        // off, so pendingEnabled becomes false while the status still says true, and the switch
        // shows false. When a later poll reports false, pendingEnabled is cleared and the status
        // drives the switch again.
        var enabled = status?.enabled ?: true
        if (pendingEnabled == enabled) {
            pendingEnabled = null
        }
        pendingEnabled?.let { enabled = it }

        val enabledSwitch = root.findViewById<SwitchCompat>(R.id.network_sheet_enabled_switch)!!
        if (enabledSwitch.isChecked != enabled) {
            applyingEnabledFromState = true  // setChecked re-fires our listener; gate it.
            enabledSwitch.isChecked = enabled
            applyingEnabledFromState = false
        }
        // Both override buttons are inert while management is disabled or while an override is
        // still in flight.
        hotspotButton.isEnabled = enabled && !pollState.overrideInProgress
        wifiButton.isEnabled = enabled && !pollState.overrideInProgress

        // overrideInProgress is checked first, so when both flags are set the warning text wins
        // over the failure text.
        when {
            pollState.overrideInProgress -> {
                progressText.visibility = View.VISIBLE
                progressText.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning))
                progressText.text = getString(R.string.network_switching_in_progress)
            }
            pollState.overrideFailed -> {
                progressText.visibility = View.VISIBLE
                progressText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
                progressText.text = getString(R.string.network_switch_failed)
            }
            else -> progressText.visibility = View.GONE
        }
    }

    companion object {
        const val TAG = "NetworkBottomSheetFragment"
        /**
         * Shown for any field the status does not supply.
         */
        private const val PLACEHOLDER = "—"
        private const val REFRESH_INTERVAL_MILLIS = 500L
    }
}
