/*
 * Renders the episode at a lazy-list index as an EpisodeRow, passing its saved progress and its
 * watched status from AppState. The row's click is an EpisodeClickAction that shares modalEp with
 * the caller.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.Episode
import com.valnotor.iptvtv.data.Series
import com.valnotor.iptvtv.data.SeriesSeason

class EpisodeItemContent(
    private val items: List<Episode>,
    private val progress: Map<String, ContinueItem>,
    private val app: AppState,
    private val series: Series,
    private val current: SeriesSeason,
    private val onPlay: (PlayRequest) -> Unit,
    private val modalEp: MutableState<Episode?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val episode = items[index]
        val p = progress[episode.id]
        // The click action is remembered with keys progress, episode, current, series and onPlay,
        // so a change in any of them rebuilds it; modalEp is captured but is not a key.
        EpisodeRow(
            episode,
            p,
            app.isWatched("series", series.id, episode.id),
            onClick = remember(progress, episode, current, series, onPlay) { EpisodeClickAction(progress, episode, modalEp, current, onPlay, series) },
        )
    }
}
