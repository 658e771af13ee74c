package com.valnotor.iptvtv.ui

/** Key lookup [key] applied to the news [items]. */
internal class NewsItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
