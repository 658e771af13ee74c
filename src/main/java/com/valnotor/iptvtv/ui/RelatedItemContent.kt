/*
 * Renders one related-movie card per lazy-list index, opening that movie's item id when clicked.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valnotor.iptvtv.data.RelatedMovie

class RelatedItemContent(
    private val items: List<Any?>,
    private val onOpenMovie: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Casts unchecked; any other item type at this index throws.
        val movie = items.get(index) as RelatedMovie
        // Kept across recompositions until the callback or movie changes.
        val openClick = remember(this.onOpenMovie, movie) {
            {
                this.onOpenMovie(movie.itemId)
            }
        }
        RelatedCard(movie, onOpen = openClick)
    }
}
