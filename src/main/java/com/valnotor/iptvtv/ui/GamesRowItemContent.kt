/*
 * Renders the match at a given index of a lazy row as a GameCard. It reads crests, enrichment and
 * the yesterday flag from AppState and the current time from nowState. Clicks either start
 * playback or hand the match to chooserState for the channel chooser.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.valnotor.iptvtv.data.GameMatch
import com.valnotor.iptvtv.data.LiveChannel

internal class GamesRowItemContent(
    private val items: List<GameMatch>,
    private val app: AppState,
    private val firstReq: FocusRequester?,
    private val matches: List<GameMatch>,
    private val onPlay: (LiveChannel) -> Unit,
    private val nowState: MutableState<Long>,
    private val chooserState: MutableState<GameMatch?>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val m = items[index]
        val crests = app.gameCrests
        // Reading the state value during composition makes this card recompose whenever the shared
        // clock changes.
        val now = nowState.value
        val enrich = app.gameEnrich[m.key]
        val isYesterday = app.gamesListIsYesterday
        // A single channel plays directly; several open the chooser.
        val onClick: () -> Unit = remember(m, onPlay) {
            {
                if (m.channels.size == 1) {
                    onPlay(m.channels.first())
                } else {
                    chooserState.value = m
                }
            }
        }
        // Only the card whose key equals that of the first entry in matches gets firstReq. When
        // firstReq is set, matches must be non-empty, since first() throws on an empty list.
        GameCard(
            m, crests, now, enrich, isYesterday,
            modifier = if (firstReq != null && m.key == matches.first().key) Modifier.focusRequester(firstReq) else Modifier,
            onClick,
        )
    }
}
