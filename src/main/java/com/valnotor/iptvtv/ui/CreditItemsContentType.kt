package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.ActorCredit

/**
 * Every row reports null, and an out-of-range index still throws.
 */
class CreditItemsContentType(
    private val items: List<ActorCredit>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read, but no content type is reported.
        items[i]
        return null
    }
}
