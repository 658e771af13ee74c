/*
 * Maps a list index to the key of the item there.
 */
package com.valnotor.iptvtv.ui

class ItemKeyMapper<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override operator fun invoke(i: Int) = key(items[i])
}
