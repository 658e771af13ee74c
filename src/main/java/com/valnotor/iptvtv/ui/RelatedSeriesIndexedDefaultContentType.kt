package com.valnotor.iptvtv.ui

/** Content type used for every indexed item when none is given. */
class RelatedSeriesIndexedDefaultContentType(
    private val items: List<Any?>,
) : Function1<Int, Nothing?> {
    override fun invoke(idx: Int): Nothing? {
        // Read only for its bounds check: a bad index throws here.
        items.get(idx)
        return null
    }
}
