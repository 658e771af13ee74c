package com.valnotor.iptvtv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.LiveChannel
import com.valnotor.iptvtv.data.NetDiagnosis
import com.valnotor.iptvtv.data.RecentChannel
import java.text.Normalizer
import kotlinx.coroutines.launch

class AppState : ViewModel() {

    private var identity: DeviceIdentity? = null

    var deviceId: String = "unknown"
        private set

    // ---- Perfis ----

    private fun norm(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /** Troca perfil por nome ("perfil kids/geral"): casa por tipo (kids) OU por nome. */
    fun switchProfileByName(name: String) {
        val q = name.trim().lowercase()
        if (q.isBlank()) return
        val targetId = when {
            // The match is anchored at the start, so only queries beginning with these words pick
            // the kids profile.
            Regex("^(kids?|infantil|crian)").containsMatchIn(q) -> profiles.firstOrNull { it.isKids }?.id
            // Any query containing "geral" or "padr" maps to the empty id, the default profile, so
            // those words never reach the name lookup.
            q.contains("geral") || q.contains("padr") -> ""   // "" = default geral
            else -> profiles.firstOrNull { it.name.lowercase() == q }?.id
                ?: profiles.firstOrNull { it.name.lowercase().contains(q) }?.id
        }
        // Nothing happens when no profile matched or the target is already active.
        if (targetId != null && targetId != activeProfileId) pickProfile(targetId)
    }

    /** "continue onde parou": primeiro item da Continue-watching. */
    fun firstContinue(): ContinueItem? = continueItems.firstOrNull()

    /** Registra canal assistido no Recent (dedup por id, mais recente no topo, teto 15). */
    fun addRecent(ch: LiveChannel) {
        if (ch.id.isBlank()) return
        val r = RecentChannel(ch.id, ch.name, ch.logo, ch.streamUrl)
        // A repeat moves the channel to the top instead of duplicating it; the list is capped at
        // 15.
        recentChannels = (listOf(r) + recentChannels.filter { it.itemId != ch.id }).take(15)
        viewModelScope.launch { Backend.addRecent(deviceId, r) }
    }

    /** Diagnóstico de rede → backend, só com identidade do dispositivo. Best-effort. */
    fun reportDiag(d: NetDiagnosis) {
        val id = identity ?: return
        // Failures are swallowed, so a failed send never reaches the coroutine scope.
        viewModelScope.launch { runCatching { Backend.sendDiagnosis(id, d) } }
    }
}
