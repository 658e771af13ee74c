/*
 * Draws the continue-watching row as a horizontally scrolling list with one ContinueCard per entry
 * in items, in list order. Selecting a card passes that same entry to onPlayContinue. Focus is
 * wired through continueRestorer plus the shared stableRowFocus modifier, which receives
 * containerRequester and rowOrdinal.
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

import com.valnotor.iptvtv.data.ContinueItem

/** Linha "Continuar assistindo": um ContinueCard por item; o clique chama onPlayContinue com o item. */
@Composable
fun ContinueRow(
    items: List<ContinueItem>,
    containerRequester: FocusRequester,
    rowOrdinal: Int,
    continueRestorer: FocusRequester,
    onPlayContinue: (ContinueItem) -> Unit,
) {
    // The row keeps its fixed 180 dp height even when items is empty. continueRestorer is attached
    // before stableRowFocus, giving callers a handle to move focus back to this row.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .focusRequester(continueRestorer)
            .stableRowFocus(containerRequester, rowOrdinal),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // No key is given, so cards are tracked by list position; each click lambda captures its
        // own item.
        items(items) { c ->
            ContinueCard(c, onClick = { onPlayContinue(c) })
        }
    }
}
