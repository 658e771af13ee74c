/*
 * Draws the live channel list as one focus group, and leaving it to the left goes to the category
 * list. Its key events go to EpgKeyHandler. Each row reads the shared focused, active and
 * focus-target channel states plus its favourite status. It also gets focus and OK actions built
 * from those states, the player, and the card and fullscreen flags.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import com.valnotor.iptvtv.data.EpgEntry
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.LiveChannel

internal class LiveScreenContent(private val boxScope: BoxScope, private val listState: LazyListState, private val app: AppState, private val exo: ExoPlayer, private val categoryRequester: FocusRequester, private val epgState: MutableState<List<EpgEntry>>, private val epgFirstRequester: FocusRequester, private val channelsState: MutableState<List<LiveChannel>>, private val channelRequester: FocusRequester, private val channelBackRequester: FocusRequester, private val focusedState: MutableState<LiveChannel?>, private val activeState: MutableState<LiveChannel?>, private val focusTargetState: MutableState<String?>, private val cardVisibleState: MutableState<Boolean>, private val fullscreenState: MutableState<Boolean>) : @Composable () -> Unit {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun invoke() {
        // Moving focus left out of the list always lands on the category list; other directions
        // use the default focus search.
        LazyColumn(modifier = Modifier
            .focusGroup()
            .focusProperties { exit = { dir -> if (dir == FocusDirection.Left) categoryRequester else FocusRequester.Default } }
            .onKeyEvent(EpgKeyHandler(boxScope, epgState, epgFirstRequester)),
            state = listState, verticalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(top = 14.dp, bottom = 24.dp)) {
            val channels = channelsState.value
            // Rows are keyed by channel id, so ids must be unique, since LazyColumn throws on a
            // duplicate key.
            items(channels, key = { it.id }) { ch ->
                val isFoc = ch.id == focusedState.value?.id
                val isAct = ch.id == activeState.value?.id
                val isFav = app.isFav(FavoriteKind.LIVE, ch.id)
                // The focus-target match is checked first. If one channel is both target and
                // focused, it gets only channelRequester. If target and focused are different
                // channels, each gets its own requester.
                val focMod = when (ch.id) {
                    focusTargetState.value -> Modifier.focusRequester(channelRequester)
                    focusedState.value?.id -> Modifier.focusRequester(channelBackRequester)
                    else -> Modifier
                }
                // These are remembered per channel, so recomposition reuses the same action
                // objects until the channel, app or player changes.
                val onFocus = remember(ch, app) { FocusChannelAction(ch, app, focusedState) }
                val onPress = remember(ch, app, exo) {
                    ChannelOkAction(ch, activeState, cardVisibleState, fullscreenState, app, exo)
                }
                ChannelRow(ch, isFoc, isAct, isFav, focMod, onFocus, onPress)
            }
        }
    }
}
