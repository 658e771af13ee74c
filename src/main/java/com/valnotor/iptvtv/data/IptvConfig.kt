/*
 * Immutable IPTV setup with nullable server, login and M3U URL fields, a required parental PIN and
 * an enabled flag; source defaults to "admin".
 */
package com.valnotor.iptvtv.data

data class IptvConfig(
    val type: String,
    val name: String?,
    val serverUrl: String?,
    val username: String?,
    val password: String?,
    val m3uUrl: String?,
    val server: ServerMeta?,
    val parentalPin: String,
    val enabled: Boolean,
    val source: String = "admin",
)
