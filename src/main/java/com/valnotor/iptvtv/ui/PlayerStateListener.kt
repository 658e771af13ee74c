/*
 * Copies ExoPlayer callbacks into Compose state. buffering is true exactly while the state is
 * STATE_BUFFERING, and playing follows isPlaying.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayerStateListener internal constructor(private val buffering: MutableState<Boolean>, private val ended: MutableState<Boolean>, private val playing: MutableState<Boolean>) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
        // Nothing here sets ended back to false, so it stays true through later state changes.
        if (playbackState == Player.STATE_ENDED) ended.value = true
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }
}
