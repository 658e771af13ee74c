package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valnotor.iptvtv.data.NewsItem

/** Per-index row renderer: one [NewsListRow] per news post; clicking a row stores it in [openState]. */
internal class NewsItemsContent(
    private val items: List<NewsItem>,
    private val openState: MutableState<NewsItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must stay below items.size, otherwise this lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // Hoist the click lambda so each row doesn't allocate a fresh one per composition.
        val onClick = remember(item) { { openState.value = item } }
        // A click only writes openState; nothing in this renderer resets it to null.
        NewsListRow(item = item, onClick = onClick)
    }
}
