/*
 * Builds a lazy-list key by passing each index and its credit to key.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.ActorCredit

class CreditItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<ActorCredit>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
