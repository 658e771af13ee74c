/*
 * Renders one catalog grid poster, writes its index to focusedIndexState when it gains focus, and
 * attaches at most one FocusRequester so other code can move focus to it. The requester is chosen
 * by priority: navigation target index first, then index zero, then the item whose id equals
 * initialPending.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.valnotor.iptvtv.data.GridItem

/**
 * Item content wrapper: the poster, recording the focused index, and choosing the
 * matching FocusRequester for the poster.
 */
internal class CatalogItemContent(
    private val items: List<GridItem>,
    private val onOpen: (String) -> Unit,
    private val navReq: FocusRequester,
    private val firstReq: FocusRequester,
    private val initialPending: String?,
    private val restoreReq: FocusRequester,
    private val focusedIndexState: MutableState<Int>,
    private val navTargetIndexState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // Keyed on onOpen and item, so the click lambda is rebuilt only when either changes.
        val handleClick: () -> Unit = remember(onOpen, item) {
            { onOpen(item.id) }
        }
        Poster(
            item = item,
            onClick = handleClick,
            modifier = Modifier
                .onFocusChanged {
                    // Only a gain of focus writes the index, so losing focus keeps the last value.
                    if (it.isFocused) focusedIndexState.value = i
                }
                .then(
                    when {
                        // Order matters: if the nav target is 0, item 0 gets navReq instead of
                        // firstReq, and a pending item at index 0 never gets restoreReq.
                        navTargetIndexState.value == i ->
                            Modifier.focusRequester(navReq)
                        i == 0 -> Modifier.focusRequester(firstReq)
                        item.id == initialPending -> Modifier.focusRequester(restoreReq)
                        else -> Modifier
                    },
                ),
        )
    }
}
