/*
 * Key function that ignores its argument and always returns null.
 */
package com.valnotor.iptvtv.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
