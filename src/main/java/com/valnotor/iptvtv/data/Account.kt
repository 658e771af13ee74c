package com.valnotor.iptvtv.data

/** One IPTV service account, identified by [id]. */
data class Account(
    val id: String,
    val label: String,
    val config: ActivationConfig
)
