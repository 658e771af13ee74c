/*
 * Click action that passes the bound movie's item id to the open callback.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.RelatedMovie

internal class RelatedSeriesOpenMovie(
    private val onOpen: (String) -> Unit,
    private val movie: RelatedMovie,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(movie.itemId)
    }
}
