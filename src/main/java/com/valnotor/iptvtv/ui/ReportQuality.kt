package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.LiveChannel

/**
 * Sends a playback quality event with the current server, channel and player
 * metrics to the backend. A negative time-to-first-frame is sent as null.
 * Failures are ignored.
 */
suspend fun AppState.reportQuality(
    identity: DeviceIdentity,
    event: String,
    ref: String?,
    channel: LiveChannel?,
    nodeIp: String?,
    network: String?,
    metrics: ResilientPlayer.Metrics?,
) {
    // Exceptions from the telemetry call are caught, so a failed report does not reach the caller.
    runCatching {
        // With null metrics all four player fields go as null; a ttffMs of -1 is sent as null, 0
        // is kept.
        Backend.appTelemetry(
            id = identity,
            event = event,
            dns = config?.serverUrl,
            serverRef = ref,
            channelId = channel?.id,
            channelName = channel?.name,
            nodeIp = nodeIp,
            network = network,
            bandwidthKbps = metrics?.bandwidthKbps,
            ttffMs = metrics?.ttffMs?.takeIf { it >= 0 },
            rebufferCount = metrics?.rebufferCount,
            rebufferMs = metrics?.rebufferMs,
            appVersion = appVersionName,
        )
    }
}
