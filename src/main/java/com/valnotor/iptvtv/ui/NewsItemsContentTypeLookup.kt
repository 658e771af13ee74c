package com.valnotor.iptvtv.ui

/** Content-type lookup [contentType] applied to the news [items]. */
internal class NewsItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; unlike the key lookup, the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
