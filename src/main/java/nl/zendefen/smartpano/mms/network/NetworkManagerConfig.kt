/*
 * Holds constants for the loopback daemon connection: the base URL, the endpoint paths, the
 * timeouts and the timing intervals.
 */
package nl.zendefen.smartpano.mms.network

/**
 * Static configuration for the MMS connection to the network manager daemon on loopback.
 */
object NetworkManagerConfig {

    /** Loopback daemon URL. */
    const val BASE_URL: String = "http://127.0.0.1:3100"

    /** Status polling interval. */
    const val POLL_INTERVAL_MILLIS: Long = 1_000L

    /** Call timeout for the client used for `GET /status`, `PATCH /config` and `POST /config/reset`. */
    const val STATUS_CALL_TIMEOUT_SECONDS: Long = 5L

    /** Call timeout for `POST /hotspot/start` and `POST /wifi/connect`. */
    const val OVERRIDE_CALL_TIMEOUT_SECONDS: Long = 90L

    /**
     * This is 100 s, 10 s longer than the 90 s override call timeout.
     */
    const val OVERRIDE_UI_TIMEOUT_MILLIS: Long = 100_000L

    /**
     * Interval of 500 ms.
     */
    const val BLINK_INTERVAL_MILLIS: Long = 500L

    /**
     * Each path starts with a slash because it is appended directly to BASE_URL, which has no
     * trailing slash.
     */
    const val STATUS_PATH: String = "/status"
    const val WIFI_CONNECT_PATH: String = "/wifi/connect"
    const val HOTSPOT_START_PATH: String = "/hotspot/start"
    const val CONFIG_PATH: String = "/config"
    const val CONFIG_RESET_PATH: String = "/config/reset"
}
