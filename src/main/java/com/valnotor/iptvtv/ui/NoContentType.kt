package com.valnotor.iptvtv.ui

// Default content type: none for every item.
object NoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?) = null
}
