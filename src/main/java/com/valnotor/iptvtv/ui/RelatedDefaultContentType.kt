package com.valnotor.iptvtv.ui

/** Content type used for every related item when none is given. */
object RelatedDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Null for every item puts all related movies in one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
