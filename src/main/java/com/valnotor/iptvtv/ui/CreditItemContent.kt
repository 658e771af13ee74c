/*
 * Renders the credit card for one lazy-list index, marks every card as inList and opens the credit
 * on click.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.valnotor.iptvtv.data.ActorCredit

class CreditItemContent(
    private val items: List<ActorCredit>,
    private val focus: FocusRequester,
    private val onOpenSeries: (String) -> Unit,
    private val onOpenMovie: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val credit = items[i]
        // Index 0 always takes the shared focus requester, whatever other lists exist.
        val modifier = if (i == 0) Modifier.focusRequester(focus) else Modifier
        CreditCard(
            c = credit,
            inList = true,
            onClick = remember(onOpenSeries, onOpenMovie, credit) {
                CreditOpenAction(credit, onOpenSeries, onOpenMovie)
            },
            modifier = modifier,
        )
    }
}
