/*
 * Plays a single stream or a playlist of episodes full screen through an ExoPlayer, with overlays
 * for the title, touch transport buttons, a progress bar, a next-episode countdown and a
 * still-watching prompt. The playlist index picks the item, and each change of index reloads the
 * player. A player listener and a 400 ms polling loop feed the buffering, playing, position and
 * duration state that the overlays read. Seeks first go into a pending scrub target and are
 * applied after a 450 ms debounce. When an item ends, playback moves to the next item or pauses
 * behind the still-watching prompt, and on dispose the progress is saved and the player released.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.ContinueItem
import kotlinx.coroutines.delay
import kotlin.math.ceil

/**
 * The countdown shows once the remaining time is between 1 ms and this value, so 30_000 ms left
 * shows it and 61_000 ms left does not.
 */
private const val NEXT_EP_COUNTDOWN_MS = 60_000L
/**
 * Automatic advances counted in a row: when an item ends with the count at this value, playback
 * pauses and asks whether anyone is still watching. A manual advance resets the count to 0.
 */
private const val MAX_AUTO_PLAYS = 4

/**
 * Setting lastTouch restarts PlayerScreen's hide timer, which is keyed on lastTouch, so any input
 * keeps the controls visible for another 4.5 s.
 */
internal fun touch(lastTouch: MutableState<Long>, controls: MutableState<Boolean>) {
    lastTouch.value = System.currentTimeMillis()
    controls.value = true
}

internal fun scrub(
    scrubTarget: MutableState<Long?>, position: MutableState<Long>, duration: MutableState<Long>,
    lastTouch: MutableState<Long>, controls: MutableState<Boolean>, delta: Long,
) {
    // Builds on a pending target when there is one, so repeated presses inside the debounce add
    // up: from position 100_000, two +15_000 presses give 115_000 and then 130_000 before any seek
    // happens.
    val base = scrubTarget.value ?: position.value
    // A duration of 0 means unknown, so only the lower bound applies; rewinding 15_000 from 10_000
    // clamps to 0.
    val max = if (duration.value > 0) duration.value else Long.MAX_VALUE
    scrubTarget.value = (base + delta).coerceIn(0L, max)
    touch(lastTouch, controls)
}

internal fun toggle(player: ExoPlayer, lastTouch: MutableState<Long>, controls: MutableState<Boolean>) {
    // Flips the requested play state only; the playing flag follows later through the player
    // listener's onIsPlayingChanged.
    player.playWhenReady = !player.playWhenReady
    touch(lastTouch, controls)
}

@Composable
fun PlayerScreen(req: PlayRequest, app: AppState, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current

    // Built once for the lifetime of the composable and released in the last DisposableEffect,
    // after progress is saved.
    val player = remember { ResilientPlayer.build(ctx) }
    // Replaced by the callback passed to ResilientPlayer.attach; only its reconnecting flag is
    // read, to pick the text under the spinner.
    var resilience by remember { mutableStateOf(ResilientPlayer.State()) }

    // Position in the playlist; each change triggers the LaunchedEffect keyed on index, which
    // loads the new url.
    var index by remember { mutableStateOf(req.playlistIndex) }
    var autoPlayCount by remember { mutableStateOf(0) }
    var stillWatching by remember { mutableStateOf(false) }
    // Set on STATE_ENDED and cleared for each new item, so the end-of-item effect runs once per
    // item.
    var endedOnce by remember { mutableStateOf(false) }

    val playlist = req.playlist
    // With no playlist, or an index out of range, every field falls back to the request's own
    // values.
    val current = playlist?.getOrNull(index)
    val title = current?.title ?: req.title
    val url = current?.url ?: req.url
    val episodeId = current?.episodeId ?: req.episodeId
    val image = current?.image ?: req.image
    // With 5 items, index 3 has a next item and index 4 does not.
    val hasNext = playlist != null && index + 1 < playlist.size

    // Holders updated on every recomposition, so advance and the dispose handler read the item now
    // playing instead of values captured when they were created.
    val epLatest by rememberUpdatedState(episodeId)
    val titleLatest by rememberUpdatedState(title)
    val imageLatest by rememberUpdatedState(image)
    val urlLatest by rememberUpdatedState(url)

    var buffering by remember { mutableStateOf(true) }
    var playing by remember { mutableStateOf(true) }
    val positionState = remember { mutableStateOf(0L) }
    var position by positionState
    val durationState = remember { mutableStateOf(0L) }
    var duration by durationState
    val controlsState = remember { mutableStateOf(true) }
    var controls by controlsState
    // Starts at the current time so the first hide timer counts from when the screen opens.
    val lastTouchState = remember { mutableStateOf(System.currentTimeMillis()) }
    var lastTouch by lastTouchState
    // Non-null while a seek is pending: polling leaves position alone, the bar shows the target,
    // the spinner stays hidden and the controls do not auto-hide.
    val scrubTargetState = remember { mutableStateOf<Long?>(null) }
    var scrubTarget by scrubTargetState
    val playerFocus = remember { FocusRequester() }
    val nextReq = remember { FocusRequester() }
    val stillReq = remember { FocusRequester() }

    // Live streams and positions of 5 s or less are not saved; 5 is skipped and 6 is saved.
    fun saveProgress(epId: String?, itemTitle: String?, itemImage: String?, itemUrl: String?, posSecs: Long, durSecs: Long) {
        if (!req.isLive && posSecs > 5) {
            app.saveContinue(ContinueItem(req.kind, req.itemId, epId, itemTitle, itemImage, itemUrl, posSecs, durSecs))
        }
    }

    // Marks the current episode watched and closes the screen at the end of the playlist.
    // Otherwise it moves the index on, counting the step as automatic or resetting the count for a
    // manual advance.
    fun advance(incrementAuto: Boolean) {
        if (!req.isLive) app.markWatched(req.kind, req.itemId, epLatest)
        if (!hasNext) { onClose(); return }
        autoPlayCount = if (incrementAuto) autoPlayCount + 1 else 0
        stillWatching = false
        index += 1
    }

    // Local wrappers bind this screen's state holders to the top-level helpers.
    fun touch() = touch(lastTouchState, controlsState)

    fun scrub(delta: Long) = scrub(scrubTargetState, positionState, durationState, lastTouchState, controlsState, delta)

    fun toggle() = toggle(player, lastTouchState, controlsState)

    // The reconnect helper and the keep-awake hold last as long as the screen and are released in
    // reverse order on dispose.
    DisposableEffect(Unit) {
        val reconnect = ResilientPlayer.attach(player, req.kind == "live") { resilience = it }
        val awake = ResilientPlayer.keepAwake(view, player)
        onDispose {
            awake.close()
            reconnect.detach()
        }
    }

    // Runs on first composition and for each new index. It resets per-item state and loads the
    // url, and it resumes only for the item the request started on: resumeSecs 90 seeks to 90_000
    // ms, while later episodes start at 0.
    LaunchedEffect(index) {
        endedOnce = false
        scrubTarget = null
        position = 0L
        buffering = true
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        val sought = if (index == req.playlistIndex && req.resumeSecs > 0) req.resumeSecs * 1000L else 0L
        player.seekTo(sought)
        // requestFocus can throw when the requester is not attached to a node yet, so failures are
        // ignored here and in the other focus requests.
        runCatching { playerFocus.requestFocus() }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state other than buffering clears the spinner flag.
                buffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_ENDED) endedOnce = true
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Polls the player every 400 ms until the composable leaves composition. The player reports a
    // negative duration when it is unknown, so it clamps to 0, which the UI treats as unknown.
    LaunchedEffect(Unit) {
        while (true) {
            if (scrubTarget == null) position = player.currentPosition.coerceAtLeast(0L)
            duration = player.duration.coerceAtLeast(0L)
            delay(400)
        }
    }

    // Restarts on every touch or play-state change. The controls hide after 4.5 s only if no newer
    // touch came in (4400 allows for timer slack), playback is running and no scrub is pending, so
    // paused video keeps them shown.
    LaunchedEffect(lastTouch, playing) {
        controls = true
        delay(4500)
        if (System.currentTimeMillis() - lastTouch >= 4400 && playing && scrubTarget == null) controls = false
    }

    // Each new target cancels the previous wait, so only the last target set within 450 ms is
    // sought. Position is set at once so the bar does not jump back before the next poll.
    LaunchedEffect(scrubTarget) {
        val target = scrubTarget ?: return@LaunchedEffect
        delay(450)
        player.seekTo(target)
        position = target
        scrubTarget = null
    }

    LaunchedEffect(endedOnce) {
        // Without a next item nothing happens here; the countdown and advance handle the end of a
        // playlist.
        if (!endedOnce || !hasNext) return@LaunchedEffect
        if (autoPlayCount >= MAX_AUTO_PLAYS) {
            stillWatching = true
            player.playWhenReady = false
            runCatching { stillReq.requestFocus() }
        } else {
            advance(incrementAuto = true)
        }
    }

    // Saves the latest position when the player closes.
    DisposableEffect(Unit) {
        onDispose {
            // Converts milliseconds to whole seconds for the saved entry, using the latest item
            // fields.
            saveProgress(epLatest, titleLatest, imageLatest, urlLatest, player.currentPosition / 1000, player.duration.coerceAtLeast(0L) / 1000)
            player.release()
        }
    }

    BackHandler { onClose() }

    val dur = duration
    val pos = scrubTarget ?: position
    // 30_000 of 120_000 ms gives 0.25; an unknown duration gives an empty bar.
    val fraction = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
    // Uses the polled position rather than the scrub target. An unknown duration yields
    // Long.MAX_VALUE, which keeps the countdown check false.
    val remaining = if (dur > 0) dur - position else Long.MAX_VALUE
    // A 1_800_000 ms episode at position 1_750_000 has 50_000 ms left, inside the window, so the
    // countdown shows.
    val showNextCountdown = !req.isLive && hasNext && dur > 0 && remaining in 1..NEXT_EP_COUNTDOWN_MS && !stillWatching
    LaunchedEffect(showNextCountdown) {
        if (showNextCountdown) {
            controls = true
            // Short wait so the countdown's button is composed and its requester attached before
            // focus moves to it.
            delay(60)
            runCatching { nextReq.requestFocus() }
        } else {
            runCatching { playerFocus.requestFocus() }
        }
    }

    val touchUi = isTouchUi()

    // The root box holds key focus for remote input. On touch screens a tap hides visible controls
    // or shows hidden ones, and taps are ignored while the prompt is up.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(playerFocus)
            .focusable()
            .then(if (touchUi) Modifier.pointerInput(Unit) { detectTapGestures { if (!stillWatching) { if (controls) controls = false else touch() } } } else Modifier)
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown || stillWatching) return@onKeyEvent false
                // Key-up events and every key while the prompt is open go unhandled, so the
                // prompt's button gets them.
                when (ev.key) {
                    // While the countdown shows, returning false lets the focus system hand
                    // center, left and right to the Next button.
                    Key.MediaPlayPause, Key.DirectionCenter -> { if (showNextCountdown) false else { toggle(); true } }
                    Key.MediaFastForward, Key.DirectionRight -> {
                        // Live streams consume seek keys without seeking.
                        if (showNextCountdown) false else if (req.isLive) true else { scrub(15_000L); true }
                    }
                    Key.MediaRewind, Key.DirectionLeft -> {
                        if (showNextCountdown) false else if (req.isLive) true else { scrub(-15_000L); true }
                    }
                    Key.DirectionUp, Key.DirectionDown -> {
                        // Up and down pull focus back to the Next button if it drifted, and they
                        // always show the controls.
                        if (showNextCountdown) runCatching { nextReq.requestFocus() }
                        touch()
                        true
                    }
                    else -> false
                }
            },
    ) {
        // The built-in controller is off and the view is not focusable, so the root box keeps key
        // focus.
        AndroidView(
            factory = { c -> PlayerView(c).apply { this.player = player; useController = false; isFocusable = false } },
            modifier = Modifier.fillMaxSize(),
        )

        // Hidden during a pending scrub so the spinner does not flash while the user is still
        // choosing a point.
        if (buffering && scrubTarget == null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = T.orange)
                Text(if (resilience.reconnecting) LocalStrings.current.signalUnstable else LocalStrings.current.loadingTxt, Modifier.padding(top = 12.dp), color = T.white)
            }
        }

        AnimatedVisibility(visible = controls, modifier = Modifier.align(Alignment.TopCenter), enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxWidth().background(Color(0x99000000)).padding(horizontal = 28.dp, vertical = 20.dp)) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (req.isLive) Text(LocalStrings.current.liveDot, color = T.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(title, color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // Clickable only on touch screens; with a remote, Back closes the player.
                Text("✕", Modifier.align(Alignment.CenterEnd).let { m -> if (touchUi) m.clip(RoundedCornerShape(8.dp)).clickable { onClose() }.padding(10.dp) else m }, color = T.white, fontSize = 22.sp)
            }
        }

        AnimatedVisibility(visible = controls, modifier = Modifier.align(Alignment.Center), enter = fadeIn(), exit = fadeOut()) {
            if (touchUi) {
                Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (!req.isLive) Text("⏪", Modifier.clickable { scrub(-15_000L) }, color = T.white, fontSize = 32.sp)
                    Text(if (playing) "⏸" else "▶", Modifier.clickable { toggle() }, color = T.white, fontSize = 40.sp)
                    if (!req.isLive) Text("⏩", Modifier.clickable { scrub(15_000L) }, color = T.white, fontSize = 32.sp)
                }
            }
        }

        AnimatedVisibility(visible = controls, modifier = Modifier.align(Alignment.BottomCenter), enter = fadeIn(), exit = fadeOut()) {
            Column(Modifier.fillMaxWidth().background(Color(0xB3000000)).padding(horizontal = 36.dp, vertical = 24.dp), horizontalAlignment = Alignment.Start) {
                if (!req.isLive && dur > 0) {
                    // Starts at 1 so a tap before the first measurement does not divide by zero.
                    var trackWidth by remember { mutableStateOf(1) }
                    Row(
                        Modifier.let { m ->
                            if (touchUi) m
                                .onSizeChanged { trackWidth = it.width }
                                .pointerInput(dur) {
                                    // Tapping the track jumps to the matching point of the video.
                                    detectTapGestures { offset ->
                                        scrubTarget = (offset.x / trackWidth * duration).toLong().coerceIn(0L, duration)
                                        touch()
                                    }
                                }
                            else m
                        },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Compose needs a weight above zero, so fractions of 0 or 1 are clamped to
                        // keep both segments valid.
                        Box(Modifier.weight(fraction.coerceIn(0.0001f, 0.9999f)).height(5.dp).clip(RoundedCornerShape(3.dp)).background(T.orange))
                        Box(Modifier.size(16.dp).clip(CircleShape).background(T.orange))
                        Box(Modifier.weight((1f - fraction).coerceIn(0.0001f, 0.9999f)).height(5.dp).clip(RoundedCornerShape(3.dp)).background(Color(0x55FFFFFF)))
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(fmt(pos), color = T.white, fontSize = 13.sp)
                        Text(fmt(dur), color = T.txtMut, fontSize = 13.sp)
                    }
                } else if (req.isLive) Text(LocalStrings.current.okPausePlay, color = T.txtMut, fontSize = 13.sp)
            }
        }

        if (showNextCountdown) {
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 36.dp, bottom = 90.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xE6161616))
                    .padding(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Rounds up, so 59_001 ms reads 60 and 1 ms reads 1.
                Text(LocalStrings.current.nextEpisodeIn(ceil(remaining / 1000.0).toInt()), color = T.txtMut, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // A press here counts as manual and resets the auto-play count.
                PillButton(LocalStrings.current.nextEpisodeBtn, nextReq) { advance(incrementAuto = false) }
            }
        }

        if (stillWatching) {
            // Registered after the screen-wide handler, so Back goes to this one while the prompt
            // is shown; both close the player.
            BackHandler { onClose() }
            Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.width(520.dp).clip(RoundedCornerShape(18.dp)).background(T.panel).padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(LocalStrings.current.stillWatching, color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(LocalStrings.current.anyoneThere, Modifier.padding(top = 6.dp), color = T.txtMut, fontSize = 13.sp)
                    Spacer(Modifier.height(20.dp))
                    // The prompt appears only when a next item exists, so continuing moves to it
                    // and resets the auto-play count.
                    PillButton(LocalStrings.current.continueWatching, stillReq) { advance(incrementAuto = false) }
                }
            }
        }
    }
}

/**
 * 3_725_000 ms formats as 1:02:05 and 65_000 ms as 01:05; zero or negative shows 00:00.
 */
private fun fmt(ms: Long): String {
    if (ms <= 0) return "00:00"
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

/**
 * A button that turns orange while focused; the optional requester lets the caller move focus onto
 * it.
 */
@Composable
private fun PillButton(label: String, requester: FocusRequester? = null, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .let { if (requester != null) it.focusRequester(requester) else it }
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) T.orange else T.card)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        Text(label, color = if (focused) T.white else T.txt, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
