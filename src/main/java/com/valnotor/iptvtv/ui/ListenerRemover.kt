/*
 * Detaches the PlayerStateListener from the ExoPlayer once the Compose effect that attached it is
 * disposed.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ListenerRemover(private val exo: ExoPlayer, private val listener: PlayerStateListener) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
    }
}
