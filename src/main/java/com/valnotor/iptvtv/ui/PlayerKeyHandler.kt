/*
 * Maps remote-control keys to player actions. It acts only on KeyDown and only while the
 * still-watching prompt is hidden. In every other case it returns false, so the event passes on to
 * other handlers. Each handled key returns true to consume it, and each one ends up calling touch,
 * either directly or through scrub or toggle.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

private class PlayerKeyHandler(private val req: PlayRequest, private val showNextCountdown: Boolean, private val stillWatching: MutableState<Boolean>, private val exo: ExoPlayer, private val lastTouch: MutableState<Long>, private val controls: MutableState<Boolean>, private val scrubTarget: MutableState<Long?>, private val position: MutableState<Long>, private val duration: MutableState<Long>, private val nextBtnReq: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = if (event.type == KeyEventType.KeyDown && !stillWatching.value) when (event.key) {
        Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
            toggle(exo, lastTouch, controls)
            true
        }

        // On live streams left and right do not seek; they only reveal the controls.
        Key.DirectionLeft -> {
            if (!req.isLive) scrub(scrubTarget, position, duration, lastTouch, controls, -10_000L)
            else touch(lastTouch, controls)
            true
        }

        Key.DirectionRight -> {
            if (!req.isLive) scrub(scrubTarget, position, duration, lastTouch, controls, +10_000L)
            else touch(lastTouch, controls)
            true
        }

        Key.DirectionDown -> {
            // runCatching swallows a failure from requestFocus, for example when the button is not
            // yet attached. The semicolon ends the if, so touch runs even when no countdown is
            // showing.
            if (showNextCountdown) runCatching { nextBtnReq.requestFocus() }; touch(lastTouch, controls)
            true
        }

        Key.DirectionUp -> {
            touch(lastTouch, controls)
            true
        }

        else -> false
    } else false
}
