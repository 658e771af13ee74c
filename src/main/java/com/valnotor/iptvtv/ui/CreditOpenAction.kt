/*
 * Wraps a credit and both callbacks as a no-argument click action that always calls openCredit.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.ActorCredit

internal class CreditOpenAction(
    private val credit: ActorCredit,
    private val onOpenSeries: (String) -> Unit,
    private val onOpenMovie: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = openCredit(onOpenSeries, onOpenMovie, credit)
}
