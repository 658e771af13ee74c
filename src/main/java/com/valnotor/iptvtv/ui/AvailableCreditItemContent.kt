/*
 * Renders the credit card for one lazy-list index, reading the credit by position from items. The
 * available list is checked only to decide whether index 0 attaches the shared focus requester.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.valnotor.iptvtv.data.ActorCredit

class AvailableCreditItemContent(
    private val items: List<ActorCredit>,
    private val available: List<ActorCredit>,
    private val focus: FocusRequester,
    private val onOpenSeries: (String) -> Unit,
    private val onOpenMovie: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val credit = items[i]
        // A credit counts as linked only when it has a local item id, and that flag is passed as
        // inList.
        val linked = credit.localItemId != null
        // The first card takes focus only when there is no available list before it.
        val modifier = if (available.isEmpty() && i == 0) Modifier.focusRequester(focus) else Modifier
        CreditCard(
            c = credit,
            inList = linked,
            onClick = remember(credit, onOpenSeries, onOpenMovie) {
                CreditOpenIfLinkedAction(credit, onOpenSeries, onOpenMovie)
            },
            modifier = modifier,
        )
    }
}
