package nl.zendefen.smartpano.mms.network

import androidx.annotation.DrawableRes

/**
 * Network badge visual state: drawable, label and whether the badge blinks.
 */
data class NetworkBadgeState(
    @DrawableRes val drawableRes: Int,
    val text: String,
    val blink: Boolean,
)
