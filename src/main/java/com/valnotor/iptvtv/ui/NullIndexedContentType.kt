package com.valnotor.iptvtv.ui

/**
 * All items share a single null content type.
 */
class NullIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Nothing? {
        // Still checks that the index is in range.
        items[index]
        return null
    }
}
