package com.valnotor.iptvtv.ui

/** Maps an item index to the content type of the person at that index. */
class PersonsContentTypeMapping(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? {
        // An out-of-range index throws, because items is read directly.
        return contentType(items.get(idx))
    }
}
