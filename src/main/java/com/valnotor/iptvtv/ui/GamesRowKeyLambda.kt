/*
 * Turns a list index into the key of the match at that position.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.GameMatch

internal class GamesRowKeyLambda(private val key: (GameMatch) -> String, private val items: List<GameMatch>) : Function1<Int, String> {
    override fun invoke(index: Int): String = key(items[index])
}
