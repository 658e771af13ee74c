package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.GridItem

/** Wrapper that creates the LazyGrid `key`. */
private class CatalogItemKey(
    private val key: (Int, GridItem) -> Any,
    private val items: List<GridItem>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
