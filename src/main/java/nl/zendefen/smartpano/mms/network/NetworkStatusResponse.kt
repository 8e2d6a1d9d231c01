package nl.zendefen.smartpano.mms.network

import com.google.gson.annotations.SerializedName

/**
 * DTO for the network manager daemon's `GET /status` response. JSON names (snake_case) are
 * mapped to camelCase via Gson `@SerializedName`; unknown JSON keys are ignored by Gson.
 */
data class NetworkStatusResponse(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("mode") val mode: String? = null,
    @SerializedName("busy") val busy: Boolean = false,
    @SerializedName("connectivity") val connectivity: Boolean = false,
    @SerializedName("wlan0_ip") val wlan0Ip: String? = null,
    @SerializedName("eth0_ip") val eth0Ip: String? = null,
    @SerializedName("wpa_state") val wpaState: String? = null,
)
