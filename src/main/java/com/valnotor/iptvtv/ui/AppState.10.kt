package com.valnotor.iptvtv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.FeaturedItem
import kotlinx.coroutines.launch

class AppState : ViewModel() {
    var deviceId: String = "unknown"
        private set


    /** Full refresh of the home screen; kids mode only loads the kids rails. */
    suspend fun refreshHome() {
        if (kidsMode) {
            loadKidsHome()
            return
        }
        // Leaving kids mode must drop the kids rail, or it would stay on screen.
        kidsRailItems = emptyList()
        loadTodayGames(allowAllChannels = true)
        loadFeaturedItems()
    }

    /** Kids home: builds the featured rail and the kids rail from the kids VOD
     *  and series categories, and clears the games rail. */
    private suspend fun loadKidsHome() {
        val repo = repo ?: return
        val server = config?.server
        // Up to 14 titles per category; a category that fails to load is skipped.
        val movies = server?.kidsVodCategoryIds.orEmpty()
            .flatMap { catId -> runCatching { repo.movies(catId) }.getOrDefault(emptyList()).take(14) }
            .map { m -> FeaturedItem(ContentKind.VOD, m.id, cleanTitle(m.name), m.poster, plot = m.plot) }
        val series = server?.kidsSeriesCategoryIds.orEmpty()
            .flatMap { catId -> runCatching { repo.seriesList(catId) }.getOrDefault(emptyList()).take(14) }
            .map { s -> FeaturedItem(ContentKind.SERIES, s.id, cleanTitle(s.name), s.poster, plot = s.plot) }
        // Featured rail prefers movies, the kids rail prefers series; the kids rail
        // never repeats a featured title.
        val movieRail = movies.ifEmpty { series }.distinctBy { it.id }.take(14)
        val movieIds = movieRail.map { it.id }.toSet()
        // Example: with 20 distinct movies and no series, the featured rail takes the first 14 and
        // this rail gets the remaining 6.
        val seriesRail = series.ifEmpty { movies }.filter { it.id !in movieIds }
            .ifEmpty { (movies + series).distinctBy { it.id }.filter { it.id !in movieIds } }
            .distinctBy { it.id }.take(18)
        gameMatches = emptyList()
        kidsRailItems = seriesRail
        // This is true only when neither movies nor series produced a title.
        featuredIsFallback = movieRail.isEmpty()
        featured = movieRail
        if (movieRail.isEmpty()) return
        // Best-effort backdrops; titles without one keep their current backdrop.
        viewModelScope.launch {
            // Backdrops are matched to titles by position, so the fetched list must follow
            // movieRail's order. A failed or null fetch leaves the rail as set above.
            val hd = runCatching { Backend.fetchBackdrops(deviceId, movieRail) }.getOrNull() ?: return@launch
            featured = movieRail.mapIndexed { i, it -> it.copy(backdrop = hd.getOrNull(i) ?: it.backdrop) }
        }
    }

}
