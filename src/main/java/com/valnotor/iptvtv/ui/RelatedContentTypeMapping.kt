package com.valnotor.iptvtv.ui

/** Maps an item index to the content type of the related movie at that index. */
class RelatedContentTypeMapping(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? {
        // An out-of-range index throws, because items is read directly.
        return contentType(items.get(idx))
    }
}
