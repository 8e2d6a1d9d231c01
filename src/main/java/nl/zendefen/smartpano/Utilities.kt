/*
 * Finds the device's site-local IP address and exposes a monotonic nanosecond clock. updateIPInfo
 * scans every address of every up, non-loopback interface and stores a match in the shared
 * ip_address, or the unavailable marker if none is found. hasNoIPInformation reads that field.
 */
package nl.zendefen.smartpano

import android.os.SystemClock
import android.util.Log

import java.net.NetworkInterface
import java.util.Collections

class Utilities {
    companion object {

        /**
         * Null until updateIPInfo has run.
         */
        var ip_address: String? = null
        val NETWORK_UNAVAILABLE = "NET UNAVAILABLE"
        fun updateIPInfo() {
            Log.d(javaClass.simpleName, "Getting ip address information")
            var availableInterface = false
            val address_list: MutableList<String?> = ArrayList()
            for (intf in Collections.list(
                NetworkInterface
                    .getNetworkInterfaces()
            )) {
                for (address in Collections.list(
                    intf
                        .inetAddresses
                )) {
                    if (intf.isUp && !intf.isLoopback && address.isSiteLocalAddress) {
                        // Overwritten on each match, so the last site-local address found wins.
                        ip_address = address.hostAddress
                        address_list.add(address.hostAddress)
                        availableInterface = true
                    }
                }
            }
            if (!availableInterface) {
                ip_address = NETWORK_UNAVAILABLE
            }
            Log.d(
                javaClass.simpleName,
                "Found the following ip addresses " + java.lang.String.join(
                    ", ",
                    address_list
                )
            )
            Log.d(javaClass.simpleName, "Found ip address: $ip_address")
        }

        fun hasNoIPInformation(): Boolean {
            // True before the first update, for a blank value, and for the unavailable marker.
            return ip_address == null || ip_address == "" || ip_address == NETWORK_UNAVAILABLE
        }

        /**
         * elapsedRealtimeNanos counts time in deep sleep and never goes backwards.
         */
        val hardwareClock: Long
            get() = SystemClock.elapsedRealtimeNanos()
    }
}
