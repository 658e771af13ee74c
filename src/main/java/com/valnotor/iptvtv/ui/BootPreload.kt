package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Repository

/** Preloads live content and reports the repository's result. */
internal class BootPreload(private val repository: Repository) {
    /**
     * The repository's result is returned as is, and its exceptions reach the caller.
     */
    suspend operator fun invoke(): Boolean = repository.preloadLive()
}
