package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.GridItem

/** Returns a `null` contentType for every item. */
private class CatalogItemContentType(
    private val items: List<GridItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The result is discarded, so every item shares the null content type.
        items[i]
        return null
    }
}
