package com.valnotor.iptvtv.ui

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.EpgEntry
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun categoriesOf(state: MutableState<List<Category>>) = state.value
internal fun selectedCategoryId(state: MutableState<String>) = state.value
internal fun channelsOf(state: MutableState<List<LiveChannel>>) = state.value
private fun isLoading(state: MutableState<Boolean>) = state.value
private fun setLoading(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun selectedChannel(state: MutableState<LiveChannel?>) = state.value
internal fun playingChannel(state: MutableState<LiveChannel?>) = state.value
internal fun epgEntriesOf(state: MutableState<List<EpgEntry>>) = state.value
private fun isMenuOpen(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun isPinPrompted(state: MutableState<Boolean>) = state.value
internal fun setPinPrompted(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun pendingCategory(state: MutableState<String?>) = state.value
private fun selectedEpg(state: MutableState<EpgEntry?>) = state.value
private fun isReminderOpen(state: MutableState<Boolean>) = state.value
private fun setReminderOpen(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun lastInteraction(state: MutableState<Long>) = state.value
private fun setLastInteraction(state: MutableState<Long>, l: Long) { state.value = l }
private fun isOverlayVisible(state: MutableState<Boolean>) = state.value
private fun setOverlayVisible(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun pendingChannelId(state: MutableState<String?>) = state.value
/**
 * A null id is never locked; a channel is locked only while it is marked parental and has not been
 * unlocked.
 */
internal fun isLiveLocked(state: AppState, id: String?) = id != null && state.isParentalLive(id) && !state.isUnlocked(id)
private fun localError(state: MutableState<String?>) = state.value
private fun playerState(state: MutableState<ResilientPlayer.State>) = state.value
private fun DisposableEffectScope.attachPlayer(
    player: ExoPlayer,
    view: View,
    state: MutableState<ResilientPlayer.State>,
): DisposableEffectResult {
    // The returned listener must be removed on dispose, or it would keep writing player state
    // after this screen leaves composition.
    val reconnect = ResilientPlayer.attach(player, true) { s -> setPlayerState(state, s) }
    val keepAwake = ResilientPlayer.keepAwake(view, player)
    // Keep-awake is released before the listener is removed, so both end with the effect.
    return onDispose {
        keepAwake.close()
        player.removeListener(reconnect)
    }
}
// Back closes the PIN prompt first, then the menu (restoring the playing channel), else falls back.
private fun handleBack(
    fallback: () -> Unit,
    menuOpen: MutableState<Boolean>,
    pinPrompted: MutableState<Boolean>,
    playing: MutableState<LiveChannel?>,
    pendingId: MutableState<String?>,
) = when {
    // With the PIN prompt up, Back dismisses only the prompt and leaves the menu open.
    isMenuOpen(menuOpen) && isPinPrompted(pinPrompted) -> setPinPrompted(pinPrompted, false)
    isMenuOpen(menuOpen) -> {
        setMenuOpen(menuOpen, false)
        // Resets the pending id to the playing channel (null when nothing plays), so a channel
        // browsed in the menu but not confirmed is dropped.
        setPendingChannelId(pendingId, playingChannel(playing)?.id)
    }
    else -> fallback()
}
/**
 * The channel becomes current and is added to recents before playback starts, so both stay set
 * even if a player call throws, as runCatching swallows it.
 */
private fun playActive(
    appState: AppState,
    playing: MutableState<LiveChannel?>,
    player: ExoPlayer,
    channel: LiveChannel,
) { setCurrentChannel(playing, channel); appState.addRecent(channel); runCatching {
    player.setMediaItem(MediaItem.fromUri(channel.streamUrl))
    player.prepare()
    player.playWhenReady = true
} }
// OK on the channel already playing opens the menu instead of restarting playback.
internal fun onChannelOk(
    playing: MutableState<LiveChannel?>,
    pinPrompted: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    appState: AppState,
    player: ExoPlayer,
    channel: LiveChannel,
) = if (playingChannel(playing)?.id == channel.id) {
    // The menu always opens with the PIN prompt raised; a first Back clears only the prompt.
    setPinPrompted(pinPrompted, true)
    setMenuOpen(menuOpen, true)
} else playActive(appState, playing, player, channel)
private fun pickEpgEntry(entry: EpgEntry, selected: MutableState<EpgEntry?>) { setSelectedEpg(selected, entry) }
private fun pickEpgEntryFromRow(entry: EpgEntry, selected: MutableState<EpgEntry?>) { setSelectedEpg(selected, entry) }
internal fun focusedIndex(state: MutableState<Int>) = state.value
internal fun setFocusedIndex(state: MutableState<Int>, i: Int) { state.value = i }
private fun lastFavToggle(state: MutableState<Long>) = state.value
internal fun setLastFavToggle(state: MutableState<Long>, l: Long) { state.value = l }
private fun toggleFavoriteChannel(
    appState: AppState,
    channel: LiveChannel,
    lastTap: MutableState<Long>,
) { appState.toggleFav(Favorite(FavoriteKind.LIVE, channel.id, channel.name, channel.logo, channel.streamUrl))
      // Stores the toggle time in epoch milliseconds, taken after the favorite has been toggled.
      setLastFavToggle(lastTap, System.currentTimeMillis()) }
private fun unlockCategory(
    appState: AppState,
    categoryId: String,
    scope: CoroutineScope,
    pending: MutableState<String?>,
    requester: FocusRequester,
) { appState.unlockCat(categoryId)
      setPendingCategory(pending, null)
      // Focus is requested from a coroutine, so it runs after this call returns instead of inside
      // it.
      scope.launch { requester.requestFocus() } }
private fun showReminderToast(
    channel: LiveChannel?,
    context: Context,
    entry: EpgEntry,
    appState: AppState,
    selected: MutableState<EpgEntry?>,
    reminderOpen: MutableState<Boolean>,
) { channel?.let { appState.scheduleReminder(it, entry) }
      Toast.makeText(context, "“${entry.title}” agendado · avisaremos 5 min antes", Toast.LENGTH_SHORT).show()
      setSelectedEpg(selected, null)
      setReminderOpen(reminderOpen, true) }
@Composable
private fun LivePlayerView(player: ExoPlayer, modifier: Modifier) {
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { useController = false
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS } },
        modifier = modifier,
        update = { it.player = player },
    )
}
