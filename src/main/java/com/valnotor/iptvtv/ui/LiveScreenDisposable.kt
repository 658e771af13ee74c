package com.valnotor.iptvtv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the live screen's keep-awake handle, auto-reconnect and player when the effect leaves composition.
 */
class LiveScreenDisposable(
    private val awake: AutoCloseable,
    private val reconnect: ResilientPlayer.AutoReconnect,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change; the player is
     * released last.
     */
    override fun dispose() { awake.close(); reconnect.close(); player.release() }
}
