package com.valnotor.iptvtv.data

/**
 * A server resolved from a server code: its DNS list, the metadata shared by every DNS and the
 * per-DNS overrides in [dnsMeta].
 */
data class ServerInfo(
    val name: String,
    val dns: List<String>,
    val maxDns: Int,
    val meta: ServerMeta?,
    val dnsMeta: Map<String, ServerMeta>,
)
