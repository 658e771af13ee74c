package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.ActorCredit

/**
 * Click handler for cards that may be unlinked; clicking an unlinked credit does nothing.
 */
internal class CreditOpenIfLinkedAction(
    private val credit: ActorCredit,
    private val onOpenSeries: (String) -> Unit,
    private val onOpenMovie: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only credits that exist in the local library can be opened.
        if (credit.localItemId != null) {
            openCredit(onOpenSeries, onOpenMovie, credit)
        }
    }
}
