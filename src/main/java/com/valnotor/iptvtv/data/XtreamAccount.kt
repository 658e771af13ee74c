/*
 * Holds an IPTV account's status, where every field except isTrial may be absent.
 */
package com.valnotor.iptvtv.data

data class XtreamAccount(
    val username: String?,
    val status: String?,
    val expDate: Long?,
    val isTrial: Boolean,
    val activeCons: Int?,
    val maxConnections: Int?,
    val createdAt: Long?,
)
