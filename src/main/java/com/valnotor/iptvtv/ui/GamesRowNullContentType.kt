/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.valnotor.iptvtv.ui

internal object GamesRowNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
