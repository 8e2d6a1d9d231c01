/*
 * Turns a polled network status and two flags into WiFi and Ethernet badge visuals. The functions
 * keep no state, so callers pass the latest poll result and flags on every call.
 */
package nl.zendefen.smartpano.mms.network

import nl.zendefen.smartpano.mms.R

/**
 * Precedence rules for the WiFi badge. Inputs:
 *  - status: latest poll result (may be null)
 *  - statusReachable: did the most recent poll succeed?
 *  - overrideInProgress: is a mode change in progress?
 *
 * Precedence (highest → lowest):
 *  1. overrideInProgress              → red dots
 *  2. !statusReachable or status null → grey "?"
 *  3. status.busy                     → red dots
 *  4. status.mode == init             → red dots
 *  5. status.mode == hotspot          → blue HOTSPOT
 *  6. status.mode ∈ {client, dual}:
 *       connectivity → green WiFi
 *       else         → amber NO NET
 *  7. fallback                        → grey "?"
 */
fun networkBadgeStateFor(
    status: NetworkStatusResponse?,
    statusReachable: Boolean,
    overrideInProgress: Boolean,
): NetworkBadgeState {
    // An override in progress wins even when the status is unreachable.
    if (overrideInProgress) {
        return NetworkBadgeState(R.drawable.red_circle, "···", blink = true)
    }
    // Unreachable and null are handled the same way; this check also lets the code below read
    // status as non-null.
    if (!statusReachable || status == null) {
        return NetworkBadgeState(R.drawable.grey_circle, "?", blink = false)
    }
    // Checked before the mode dispatch, so a busy hotspot shows the dots, not HOTSPOT.
    if (status.busy || status.mode == "init") {
        return NetworkBadgeState(R.drawable.red_circle, "···", blink = true)
    }
    // Modes are matched as exact strings; any other value, such as a differently cased one, falls
    // through to grey.
    return when (status.mode) {
        "hotspot" -> NetworkBadgeState(R.drawable.blue_circle, "HOTSPOT", blink = false)
        "client", "dual" -> if (status.connectivity) {
            NetworkBadgeState(R.drawable.green_circle, "WiFi", blink = false)
        } else {
            NetworkBadgeState(R.drawable.amber_circle, "NO NET", blink = false)
        }
        else -> NetworkBadgeState(R.drawable.grey_circle, "?", blink = false)
    }
}

/**
 * ETH badge: green when the status is reachable and reports an eth0 address, grey otherwise.
 */
fun ethBadgeStateFor(
    status: NetworkStatusResponse?,
    statusReachable: Boolean,
): NetworkBadgeState {
    // The safe call turns a null status into grey; only the colour changes, and the label is
    // always ETH.
    if (statusReachable && status?.eth0Ip != null) {
        return NetworkBadgeState(R.drawable.green_circle, "ETH", blink = false)
    }
    return NetworkBadgeState(R.drawable.grey_circle, "ETH", blink = false)
}
