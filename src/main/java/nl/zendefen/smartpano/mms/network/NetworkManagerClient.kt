/*
 * Makes blocking HTTP calls to the local network daemon and turns each reply into a result, a log
 * line or an IOException. The status, config-patch and reset calls share the short-timeout client
 * and throw on any non-2xx code. The two override posts go through the long-timeout client and
 * only log the daemon's reply. The class holds no state beyond its two clients and Gson. Every
 * call runs on the caller's thread through execute().
 */
package nl.zendefen.smartpano.mms.network

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import nl.zendefen.core.Logger
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Thin wrapper around the network manager daemon's HTTP API on `http://127.0.0.1:3100`.
 * The endpoints used here:
 *
 *  - `GET  /status`          → connectivity / mode / IPs / wpa_state / busy flag (short timeout)
 *  - `PATCH /config`         → set the enabled state (short timeout)
 *  - `POST /config/reset`    → reset the configuration (short timeout)
 *  - `POST /hotspot/start`   → switch to hotspot mode    (long timeout)
 *  - `POST /wifi/connect`    → switch to client mode     (long timeout)
 *
 * Two OkHttp clients are used so the short status budget is kept apart from the long override
 * call. All methods throw [IOException] on transport failure.
 */
class NetworkManagerClient {

    /**
     * One Gson instance is reused for every status parse.
     */
    private val gson: Gson = Gson()

    /**
     * callTimeout caps the whole call, including connect, write, read and body, at 5 s.
     */
    private val statusClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(NetworkManagerConfig.STATUS_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * The 90 s cap lets a mode switch finish within one blocking call.
     */
    private val overrideClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(NetworkManagerConfig.OVERRIDE_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Synchronous status fetch. Throws [IOException] on network failure, empty or unparseable
     * body, or any non-2xx HTTP response. Intended to be called from a background thread.
     */
    fun getStatus(): NetworkStatusResponse {
        val request = Request.Builder()
            .url("${NetworkManagerConfig.BASE_URL}${NetworkManagerConfig.STATUS_PATH}")
            .get()
            .build()
        // use closes the response, and so its connection, on both the return and the throw paths.
        statusClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("GET ${NetworkManagerConfig.STATUS_PATH} failed with HTTP ${response.code()}")
            }
            // The body is read as a string once, so the same text can go into the error message
            // below.
            val body = response.body()?.string()
                ?: throw IOException("Empty ${NetworkManagerConfig.STATUS_PATH} response body")
            // Every constructor parameter of the DTO has a default, so Kotlin generates a no-arg
            // constructor that Gson uses, and keys missing from the JSON keep those defaults. Gson
            // returns null for an empty body, which is turned into an IOException here.
            return gson.fromJson(body, NetworkStatusResponse::class.java)
                ?: throw IOException("Could not parse ${NetworkManagerConfig.STATUS_PATH} response: $body")
        }
    }

    /**
     * Asks the daemon to switch to hotspot mode. The reply is only logged and a non-success
     * HTTP status does not throw; callers poll [getStatus] to see the actual outcome.
     */
    fun postHotspotStart() = postOverride(NetworkManagerConfig.HOTSPOT_START_PATH)

    /**
     * Same shape as [postHotspotStart] but for `POST /wifi/connect`.
     */
    fun postWifiConnect() = postOverride(NetworkManagerConfig.WIFI_CONNECT_PATH)

    /**
     * Patches the network management enabled state (`PATCH /config`).
     *
     * Throws [IOException] on transport failure or any non-2xx response.
     */
    fun patchEnabled(enabled: Boolean) {
        // Produces a body such as {"enabled":false}.
        val body = JSONObject().put("enabled", enabled).toString()
        val request = Request.Builder()
            .url("${NetworkManagerConfig.BASE_URL}${NetworkManagerConfig.CONFIG_PATH}")
            .patch(RequestBody.create(MediaType.parse("application/json"), body))
            .build()
        // Uses the short client, so this call fails after 5 s rather than 90 s.
        statusClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("PATCH ${NetworkManagerConfig.CONFIG_PATH} failed with HTTP ${response.code()}")
            }
            Logger.debug(logtag, "PATCH ${NetworkManagerConfig.CONFIG_PATH} enabled=$enabled -> HTTP ${response.code()}")
        }
    }

    /**
     * Resets the daemon's configuration (`POST /config/reset`).
     *
     * Throws [IOException] on transport failure or any non-2xx response.
     */
    fun postConfigReset() {
        // OkHttp requires a body for POST, so an empty one is sent. Its null media type means no
        // Content-Type header is added.
        val request = Request.Builder()
            .url("${NetworkManagerConfig.BASE_URL}${NetworkManagerConfig.CONFIG_RESET_PATH}")
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
        statusClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("POST ${NetworkManagerConfig.CONFIG_RESET_PATH} failed with HTTP ${response.code()}")
            }
            Logger.debug(logtag, "POST ${NetworkManagerConfig.CONFIG_RESET_PATH} -> HTTP ${response.code()}")
        }
    }

    private fun postOverride(path: String) {
        val request = Request.Builder()
            .url("${NetworkManagerConfig.BASE_URL}$path")
            // Empty body.
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
        // Shares postOverride with both override endpoints and can block for up to 90 s.
        overrideClient.newCall(request).execute().use { response ->
            val body = response.body()?.string()
            // The outcome is only logged; a non-success status does not throw.
            val ok = body?.let { runCatching { JSONObject(it).optBoolean("ok", false) }.getOrNull() }
            // ok is null when the body is missing or is not a JSON object, false when the object
            // has no "ok" key, and true for a reply such as {"ok":true}.
            Logger.debug(logtag, "POST $path -> HTTP ${response.code()}, ok=$ok")
        }
    }

    companion object {
        /**
         * Tag used on every debug line this client writes.
         */
        private const val logtag = "NetworkManagerClient"
    }
}
