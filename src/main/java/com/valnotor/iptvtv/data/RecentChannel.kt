/*
 * Recent channel entry keyed by itemId; every other field may be null.
 */
package com.valnotor.iptvtv.data

data class RecentChannel(val itemId: String, val name: String?, val image: String?, val streamUrl: String?)
