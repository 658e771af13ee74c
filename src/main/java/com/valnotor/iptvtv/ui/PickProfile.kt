/*
 * Activates the chosen profile and moves the app to READY; switching to a different profile first
 * reloads its saved lists from the backend.
 */
package com.valnotor.iptvtv.ui

import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import kotlinx.coroutines.launch

/** Selects a profile and loads its saved data. */
internal class PickProfile(
    private val id: String,
    private val state: AppState,
) {
    suspend operator fun invoke() {
        val same = id == state.activeProfileId
        state.activeProfileId = id
        state.profilePicked = true
        // Re-picking the already active profile skips every backend fetch.
        if (same) {
            state.pendingBootConfig = null
            state.phase = Phase.READY
            return
        }
        runCatching { Backend.setActiveProfile(state.deviceId, id) }
        state.favorites = Backend.fetchFavorites(state.deviceId)
        state.continueItems = Backend.fetchContinue(state.deviceId)
        state.refreshParentalCats()
        state.watched = Backend.fetchWatched(state.deviceId)
        state.recentChannels = Backend.fetchRecent(state.deviceId)
        // Home refresh runs only when a repository exists, launched without waiting so READY is
        // set at once; its errors are swallowed.
        state.repo?.let {
            state.viewModelScope.launch { runCatching { state.refreshHome() } }
        }
        state.pendingBootConfig = null
        state.phase = Phase.READY
    }
}
