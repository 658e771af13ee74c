/*
 * Maps a list index to the content type of the item there.
 */
package com.valnotor.iptvtv.ui

class ItemContentTypeMapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int) = contentType(items[i])
}
