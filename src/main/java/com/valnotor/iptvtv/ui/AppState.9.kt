package com.valnotor.iptvtv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import kotlinx.coroutines.launch

class AppState : ViewModel() {

    var deviceId: String = "unknown"; private set

    /**
     * Marks only the picked profile active in the local list, without re-fetching.
     */
    fun pickProfile(id: String) { viewModelScope.launch { Backend.setActiveProfileId(id); setActiveProfileId(id); setProfiles(profiles.map { it.copy(active = it.id == id) }); refreshHomeSoon() } }

    fun openProfilePicker() {
        viewModelScope.launch {
            // Re-read profiles from the backend; on failure keep the current list and active profile.
            val (list, active) = runCatching { Backend.fetchProfiles(deviceId) }.getOrNull() ?: (profiles to activeProfileId)
            setProfiles(list); setActiveProfileId(active); setPhase(Phase.PROFILE_PICK)
        }
    }

    fun refreshProfiles() {
        viewModelScope.launch {
            runCatching { Backend.fetchProfiles(deviceId) }.getOrNull()?.let { (list, active) ->
                setProfiles(list); setActiveProfileId(active)
            }
        }
    }

    fun createProfile(name: String, avatar: String?, isKids: Boolean, onDone: (Boolean) -> Unit = {}) {
        // A null result or a thrown error both report false; success reports true only after the
        // profile list reloads.
        viewModelScope.launch { runCatching { Backend.createProfile(deviceId, name, avatar, isKids) }.getOrNull()?.let { refreshProfilesSync(); onDone(true) } ?: onDone(false) }
    }

    fun updateProfile(id: String, name: String, avatar: String?, isKids: Boolean, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch { val ok = runCatching { Backend.updateProfile(deviceId, id, name, avatar, isKids) }.getOrDefault(false); if (ok) refreshProfilesSync(); onDone(ok) }
    }

    fun deleteProfile(id: String, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // onDone gets the delete result before profiles are re-read, and the refresh runs
            // whether or not the delete succeeded.
            onDone(runCatching { Backend.deleteProfile(deviceId, id) }.getOrDefault(false))
            refreshProfilesSync(); refreshHomeSoon()
        }
    }

    /**
     * A failed fetch leaves profiles and the active profile unchanged.
     */
    internal suspend fun refreshProfilesSync() { runCatching { Backend.fetchProfiles(deviceId) }.getOrNull()?.let { (list, active) -> setProfiles(list); setActiveProfileId(active) } }

    /**
     * Matches single bracket characters only, so the text inside is kept: "News (HD)" becomes
     * "News HD".
     */
    private val PARENS = Regex("""[\(\)\[\]]""")

    // Replaces bracket matches and collapses whitespace; falls back to the trimmed input if nothing is left.
    private fun cleanTitle(s: String): String { val t = s.replace(PARENS, " ").replace(Regex("""\s+"""), " ").trim(); return if (t.isBlank()) s.trim() else t }
}
