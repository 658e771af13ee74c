/*
 * Handles a click on an episode row. If the episode has more than five seconds of saved progress,
 * it sets the shared modalEp state to that episode. Otherwise it starts playback from zero.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState

import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.Episode
import com.valnotor.iptvtv.data.Series
import com.valnotor.iptvtv.data.SeriesSeason

internal class EpisodeClickAction(
    private val progress: Map<String, ContinueItem>,
    private val episode: Episode,
    private val modalEp: MutableState<Episode?>,
    private val current: SeriesSeason,
    private val onPlay: (PlayRequest) -> Unit,
    private val series: Series,
) : () -> Unit {
    override fun invoke() {
        val p = progress[episode.id]
        // Example: 3 saved seconds plays from 0, and 6 saved seconds opens the modal; an episode
        // with no progress entry also plays from 0.
        if (p != null && p.positionSecs > 5) modalEp.value = episode
        else playEpisode(current, onPlay, series, episode, 0)
    }
}
