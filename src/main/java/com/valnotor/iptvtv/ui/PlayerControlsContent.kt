/*
 * Draws the row of transport controls as content for AnimatedVisibility. The 10-second rewind and
 * forward items appear only for non-live requests, while play/pause always shows. On touch devices
 * each label becomes clickable and calls the shared scrub and toggle helpers, which write to the
 * same MutableState holders the key handler uses. Without touch, every modifier is empty, so the
 * row is display-only and all input comes through PlayerKeyHandler. The play/pause glyph follows
 * playing, which PlayerStateListener keeps in step with ExoPlayer.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text

private class PlayerControlsContent(private val req: PlayRequest, private val isTouch: Boolean, private val exo: ExoPlayer, private val scrubTarget: MutableState<Long?>, private val position: MutableState<Long>, private val duration: MutableState<Long>, private val lastTouch: MutableState<Long>, private val controls: MutableState<Boolean>, private val playing: MutableState<Boolean>) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Prev 10s
            if (!req.isLive) {
                // Modifier order matters here. Clip before clickable confines the press indication
                // to the rounded shape, and padding after clickable puts the padding inside the
                // tap area, which enlarges the target.
                Text(
                    "⟲ 10", color = T.white,
                    fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    modifier = if (isTouch) Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { scrub(scrubTarget, position, duration, lastTouch, controls, -10_000L) }
                        .padding(10.dp)
                    else Modifier
                )
            }

            // Play / Pause
            Text(
                if (playing.value) "❚❚" else "▶", color = T.white,
                fontSize = 46.sp, fontWeight = FontWeight.Bold,
                modifier = if (isTouch) Modifier
                    .clip(CircleShape)
                    .clickable { toggle(exo, lastTouch, controls) }
                    .padding(12.dp)
                else Modifier
            )

            // Next 10s
            if (!req.isLive) {
                // Same as the rewind item, but scrubs by +10_000 ms.
                Text(
                    "10 ⟳", color = T.white,
                    fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    modifier = if (isTouch) Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { scrub(scrubTarget, position, duration, lastTouch, controls, +10_000L) }
                        .padding(10.dp)
                    else Modifier
                )
            }
        }
    }
}
