/*
 * Carries a kind string, an optional channel id, and say, which defaults to null.
 */
package com.valnotor.iptvtv.data

data class DeepLink(val kind: String, val channelId: String?, val say: String? = null)
