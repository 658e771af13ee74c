/*
 * Bundles one channel with the shared screen state and the player into a no-argument callback that
 * passes them all to onChannelOk.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.valnotor.iptvtv.data.LiveChannel

internal class ChannelOkAction(
    private val ch: LiveChannel,
    private val active: MutableState<LiveChannel?>,
    private val cardVisible: MutableState<Boolean>,
    private val fullscreen: MutableState<Boolean>,
    private val app: AppState,
    private val exo: ExoPlayer,
) : () -> Unit {
    /**
     * The channel is passed last here, although it is the first constructor argument.
     */
    override fun invoke() { onChannelOk(active, cardVisible, fullscreen, app, exo, ch) }
}
