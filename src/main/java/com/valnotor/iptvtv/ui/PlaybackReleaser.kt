/*
 * When the Compose effect is disposed, this saves a resume entry for non-live playback and then
 * releases the ExoPlayer. The four State values give the episode, title, image and URL current at
 * that moment.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.valnotor.iptvtv.data.ContinueItem

class PlaybackReleaser(private val exo: ExoPlayer, private val req: PlayRequest, private val app: AppState, private val curEpS: State<String>, private val curTitleS: State<String>, private val curImgS: State<String>, private val curUrlS: State<String>) : DisposableEffectResult {
    override fun dispose() {
        // Save resume position on exit
        val posSec = (exo.currentPosition / 1000L).coerceAtLeast(0L)
        // Media3 reports an unknown duration as a negative constant, so clamping turns it into 0.
        val durSec = (exo.duration / 1000L).coerceAtLeast(0L)
        // Stopping at 4999 ms gives posSec 4, so no resume entry is saved.
        if (!req.isLive && posSec > 5L) {
            app.saveContinue(
                ContinueItem(
                    req.kind, req.itemId,
                    curEpS.value, curTitleS.value, curImgS.value, curUrlS.value, posSec, durSec
                )
            )
        }
        // The player is released only after its position and duration have been read above.
        exo.release()
    }
}
