package com.valnotor.iptvtv.ui

/**
 * Shared default content-type function for the news rows; it yields `null` for every item.
 */
internal val NewsItemsDefaultContentType: (Any?) -> Any? = { null }
