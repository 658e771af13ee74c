/*
 * Draws the featured row as a horizontally scrolling list with one FeaturedCard per entry in
 * items, in list order, and passes the selected entry to onOpen. It mirrors the continue-watching
 * row's focus wiring, here with featuredRestorer, containerRequester and rowOrdinal.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.valnotor.iptvtv.data.FeaturedItem

/** Linha "Em destaque": um FeaturedCard por item; o clique chama onOpen com o item. */
@Composable
fun FeaturedRow(
    items: List<FeaturedItem>,
    containerRequester: FocusRequester,
    rowOrdinal: Int,
    featuredRestorer: FocusRequester,
    onOpen: (FeaturedItem) -> Unit,
) {
    // Height is fixed at 200 dp, even for an empty list. featuredRestorer sits before
    // stableRowFocus in the modifier chain, so callers can refocus the row through it.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .focusRequester(featuredRestorer)
            .stableRowFocus(containerRequester, rowOrdinal),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Without a key, cards are matched by index; each onClick closes over its own item f.
        items(items) { f ->
            FeaturedCard(f, onClick = { onOpen(f) })
        }
    }
}
