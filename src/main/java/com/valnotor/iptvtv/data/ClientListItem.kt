/*
 * Immutable row describing one client; server URL, username and server code are nullable.
 */
package com.valnotor.iptvtv.data

data class ClientListItem(
    val id: String,
    val name: String,
    val type: String,
    val serverUrl: String?,
    val username: String?,
    val serverCode: String?,
    val active: Boolean,
)
