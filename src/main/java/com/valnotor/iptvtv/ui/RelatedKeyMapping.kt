package com.valnotor.iptvtv.ui

/** Maps an item index to the key of the related movie at that index. */
class RelatedKeyMapping(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(idx: Int): Any {
        // An out-of-range index throws; keys must be unique across items.
        return key(items.get(idx))
    }
}
