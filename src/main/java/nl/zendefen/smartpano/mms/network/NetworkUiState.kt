package nl.zendefen.smartpano.mms.network

/**
 * Snapshot of the network-manager state MainActivity polls, as the bottom sheet renders it.
 */
data class NetworkUiState(
    val status: NetworkStatusResponse?,
    val statusReachable: Boolean,
    val overrideInProgress: Boolean,
    val overrideFailed: Boolean,
)
