package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Repository

/** Warms the match index, ignoring failures. */
internal class BootWarmIndex(private val repository: Repository) {
    suspend operator fun invoke() {
        // Every exception is caught and dropped, so callers never see a failure.
        runCatching { repository.warmMatchIndex() }
    }
}
