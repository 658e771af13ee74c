/*
 * Adapts a key function that takes an index and an item into a key lookup by index.
 */
package com.valnotor.iptvtv.ui

class IndexedItemKeyAt<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
