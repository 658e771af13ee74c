package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.valnotor.iptvtv.data.GridItem

/** LazyGrid `span` wrapper. */
private class CatalogItemSpan(
    private val span: (LazyGridItemSpanScope, Int, GridItem) -> GridItemSpan,
    private val items: List<GridItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes scope, i and the item at i to the caller's span function; i must be within
     * items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, i, items[i])
}
