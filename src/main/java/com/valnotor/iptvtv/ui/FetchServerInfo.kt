package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ServerInfo

/** Resolves the saved code to its server info; null on failure. */
suspend fun fetchServerInfo(savedCode: String): ServerInfo? =
    runCatching { Backend.resolveServer(savedCode) }.getOrNull()
