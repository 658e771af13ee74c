package com.valnotor.iptvtv.ui

/** Content type used for every person item when none is given. */
object PersonsDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Null for every item puts all persons in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
