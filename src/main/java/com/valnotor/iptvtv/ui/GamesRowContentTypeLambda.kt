/*
 * Adapts a per-match content-type function into a lookup by list index over the items.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.GameMatch

internal class GamesRowContentTypeLambda(private val contentType: (GameMatch) -> Any?, private val items: List<GameMatch>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
