/*
 * Handles vertical D-pad moves inside the catalog grid by writing a target index to navTargetIndex
 * instead of moving focus itself.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.valnotor.iptvtv.data.GridItem

internal class CatalogNavKeyHandler(
    private val focusedIndex: MutableState<Int>,
    private val items: MutableState<List<GridItem>>,
    private val navTargetIndex: MutableState<Int?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-ups are ignored, and so is any state with a negative focused index, meaning no grid
        // cell holds focus.
        if (e.type != KeyEventType.KeyDown || focusedIndex.value < 0) return false
        return when {
            e.key == Key.DirectionDown -> {
                val tgt = focusedIndex.value + COLS
                when {
                    // Moving down past the end clamps to the last item. For example, with 10
                    // items, focus at 7 and a COLS of 4, the target 11 exceeds lastIndex 9, so the
                    // target becomes 9.
                    tgt <= items.value.lastIndex -> navTargetIndex.value = tgt
                    focusedIndex.value < items.value.lastIndex -> navTargetIndex.value = items.value.lastIndex
                }
                // Down is consumed even on the last item, so focus cannot leave the grid downward.
                true
            }
            // From the first row the key is not consumed, letting default focus handling move out
            // of the grid.
            e.key == Key.DirectionUp && focusedIndex.value >= COLS -> { navTargetIndex.value = focusedIndex.value - COLS; true }
            else -> false
        }
    }
}
