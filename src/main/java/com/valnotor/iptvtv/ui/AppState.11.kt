package com.valnotor.iptvtv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.FeaturedItem
import kotlinx.coroutines.launch

class AppState : ViewModel() {

    /**
     * Stays "unknown" until set, and is sent with the backdrop request.
     */
    var deviceId: String = "unknown"
        private set

    /**
     * Returns without changes when no repo is available.
     */
    private suspend fun loadFeaturedItems() {
        // Featured strip: the newest movies of the configured movies category, followed by the
        // newest series of the configured series category. Falls back to the latest movies only
        // if both gave nothing.
        val repo = repo ?: return
        // Order matters: up to 12 movies, then up to 10 series, so at most 22 items before
        // backdrops.
        val newFeatured = mutableListOf<FeaturedItem>()

        // Newest movies of moviesNewCategoryId, if configured. Any failure just skips it.
        config?.server?.moviesNewCategoryId?.let { catId ->
            runCatching { repo.movies(catId) }.getOrNull()?.take(12)?.forEach { movie ->
                newFeatured += FeaturedItem(
                    ContentKind.VOD, movie.id, cleanTitle(movie.name), movie.poster, null, plot = movie.plot
                )
            }
        }

        // Newest series of seriesNewCategoryId, if configured, appended after the movies.
        // Any failure just skips it.
        config?.server?.seriesNewCategoryId?.let { catId ->
            runCatching { repo.seriesList(catId) }.getOrNull()?.take(10)?.forEach { s ->
                newFeatured += FeaturedItem(
                    ContentKind.SERIES, s.id, cleanTitle(s.name), s.poster, null, plot = s.plot
                )
            }
        }

        // Whether both category lookups returned nothing, so the latest movies are used instead.
        val isLatestFallback = newFeatured.isEmpty()
        if (isLatestFallback) {
            // The fallback holds at most 14 movies, with no plot.
            runCatching { repo.latestMovies(count = 14) }.getOrNull()?.forEach { c ->
                newFeatured += FeaturedItem(
                    ContentKind.VOD, c.id, cleanTitle(c.name), c.poster, null, plot = null
                )
            }
        }

        // If every source failed or returned nothing, the previous strip and its fallback flag are
        // left untouched rather than cleared.
        if (newFeatured.isEmpty()) return
        setFeaturedIsFallback(isLatestFallback)
        setFeatured(newFeatured)
        // Fetch backdrops for the strip; they come back aligned with the items by index, and a
        // missing entry keeps the item's current backdrop. On failure the strip stays as it is.
        viewModelScope.launch {
            val bd = runCatching { Backend.fetchBackdrops(deviceId, newFeatured) }.getOrNull() ?: return@launch
            // Backdrops are applied to this load's own item list by index.
            setFeatured(newFeatured.mapIndexed { i, item ->
                item.copy(backdrop = bd.getOrNull(i) ?: item.backdrop)
            })
        }
    }
}
