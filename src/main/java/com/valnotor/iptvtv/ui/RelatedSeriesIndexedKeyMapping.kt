package com.valnotor.iptvtv.ui

/** Maps an item index to the key built from the index and the item at it. */
class RelatedSeriesIndexedKeyMapping(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(idx: Int): Any {
        // The index is passed so keys can differ for equal items.
        return key(idx, items.get(idx))
    }
}
