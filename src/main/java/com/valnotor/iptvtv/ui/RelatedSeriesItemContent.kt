/*
 * Renders the related title at a lazy-list index as a RelatedCard. Its open action is a
 * RelatedSeriesOpenMovie over onOpen and that item, remembered per onOpen and item.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.valnotor.iptvtv.data.RelatedMovie

class RelatedSeriesItemContent(
    private val items: List<RelatedMovie>,
    private val firstReq: FocusRequester,
    private val onOpen: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        RelatedCard(
            r = item,
            // The first card takes the initial focus.
            modifier = if (index == 0) Modifier.focusRequester(firstReq) else Modifier,
            onOpen = remember(onOpen, item) { RelatedSeriesOpenMovie(onOpen, item) },
        )
    }
}
