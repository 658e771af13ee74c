package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Backend

/** Deletes a profile; on success clears it as active if needed and refreshes the list. */
internal class DeleteProfile(
    private val id: String,
    private val state: AppState,
    private val onDone: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        // A thrown error is treated the same as a false result.
        val ok = runCatching { Backend.deleteProfile(state.deviceId, id) }.getOrDefault(false)
        if (!ok) {
            onDone(false)
            return
        }
        // The local id is cleared even if the backend reset below fails.
        if (id == state.activeProfileId) {
            state.activeProfileId = ""
            runCatching { Backend.setActiveProfile(state.deviceId, "") }
        }
        state.refreshProfilesSync()
        onDone(true)
    }
}
