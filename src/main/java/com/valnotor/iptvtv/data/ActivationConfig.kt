package com.valnotor.iptvtv.data

/** Everything needed to authenticate against one provider. */
data class ActivationConfig(
    val mode: String,
    val code: String?,
    val dnsList: List<String>,
    val dnsActive: String?,
    val username: String,
    val password: String,
    /** Server/content metadata for the active DNS. May be absent. */
    val server: ServerMeta? = null
)
