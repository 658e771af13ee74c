package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.GameMatch

private class GamesRowContentTypeLambda(private val contentType: (GameMatch) -> Int, private val items: List<GameMatch>) : Function1<Int, Int> {
    /**
     * Maps a lazy-list index to the content type of its item.
     */
    override fun invoke(p1: Int): Int = contentType(items[p1])
}
