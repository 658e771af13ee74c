package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valnotor.iptvtv.data.GridItem

/**
 * Item content of the search results grid: a poster that opens the item's id.
 */
internal class GridItemContent(
    private val items: List<GridItem>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must be within items, or this throws IndexOutOfBoundsException.
        val gi = items[index]
        // Rebuilt only when onOpen or the item changes, so recompositions reuse the click lambda.
        val onClick = remember(onOpen, gi) { { onOpen(gi.id) } }
        Poster(gi, onClick)
    }
}
