package com.valnotor.iptvtv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.ActivePairing
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.DeepLink
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FeaturedItem
import com.valnotor.iptvtv.data.GameEnrich
import com.valnotor.iptvtv.data.GameMatch
import com.valnotor.iptvtv.data.IptvConfig
import com.valnotor.iptvtv.data.LiveChannel
import com.valnotor.iptvtv.data.RecentChannel
import com.valnotor.iptvtv.data.Reminder
import com.valnotor.iptvtv.data.Repository
import kotlinx.coroutines.launch

class AppState : ViewModel() {

    // This install's device id; "unknown" until it is resolved.
    var deviceId: String = "unknown"
        private set

    // Reloads the accounts and, in client mode, the client lists. The current
    // lists are kept when the fetch fails.
    fun refreshLists() {
        // Accounts reload in every mode; only the client lists depend on client mode.
        refreshAccounts()
        if (multiListMode == "client") {
            viewModelScope.launch {
                val lists = runCatching { Backend.clientLists(deviceId) }.getOrNull()
                // A null result means the fetch failed, which keeps the old lists rather than
                // clearing them.
                clientLists = lists ?: clientLists
            }
        }
    }

    // Device id with the "iptv_" scope prefix, used for pairing lookups.
    val pairingDeviceId: String
        get() = "iptv_$deviceId"

    // Phones currently paired with this TV (empty when none).
    var pairedPhones by mutableStateOf<List<ActivePairing>>(emptyList())
        private set

    // True when a phone is actively connected to THIS TV right now.
    val voiceConnected: Boolean
        get() = pairedPhones.isNotEmpty()

    // Fetches the paired phones for the scoped and the raw device id and merges
    // them, deduplicated by code. The previous list stays when both lookups fail.
    fun refreshActivePairing() {
        viewModelScope.launch {
            // Check both the scoped id and the raw one.
            val scoped = runCatching { Backend.fetchPairedList(pairingDeviceId) }.getOrNull()
            // Runs even when the scoped lookup succeeds, because a phone may be paired under
            // either form of the id.
            val raw = runCatching { Backend.fetchPairedList(deviceId) }.getOrNull()
            // If only one lookup fails, it counts as empty, so phones that only the failed lookup
            // would have returned drop out of the merged list.
            if (scoped != null || raw != null) {
                // distinctBy keeps the first entry per code, so scoped results win over raw ones;
                // scoped [A, B] plus raw [B, C] gives [A, B, C] with B taken from the scoped
                // lookup.
                pairedPhones = ((scoped ?: emptyList()) + (raw ?: emptyList()))
                    .distinctBy { it.code }
            }
        }
    }

    // Revokes one phone's pairing and drops it from the local list, even when the
    // revoke call fails.
    fun disconnectVoice(code: String) {
        viewModelScope.launch {
            runCatching { Backend.revokePairing(code) }
            // Runs after the revoke attempt whatever its outcome, and removes every entry with
            // this code.
            pairedPhones = pairedPhones.filterNot { it.code == code }
        }
    }

    // Section the Settings panel should open at; null when there is no pending request.
    var settingsSectionRequest by mutableStateOf<String?>(null)

    // Request that Settings open scrolled to [section].
    fun openSettingsAt(section: String) {
        // A newer request overwrites one that Settings has not yet handled.
        settingsSectionRequest = section
    }

    // Loading progress: the current stage (null when there is none), and the
    // running count with its unit.
    var loadingStage by mutableStateOf<String?>(null)
        private set

    var loadingCount by mutableStateOf(0)
        private set
    var loadingUnit by mutableStateOf<String?>(null)
        private set

    // Active IPTV config; null when none is loaded.
    var config by mutableStateOf<IptvConfig?>(null)
        private set

    // Repository for the active config; null when none is loaded.
    var repo by mutableStateOf<Repository?>(null)
        private set

    var favorites by mutableStateOf<List<Favorite>>(emptyList())
        internal set

    var continueItems by mutableStateOf<List<ContinueItem>>(emptyList())
        internal set

    var recentChannels by mutableStateOf<List<RecentChannel>>(emptyList())
        internal set

    // Channels shown in the Games row.
    var games by mutableStateOf<List<LiveChannel>>(emptyList())
        private set

    // Category id that [games] was derived from. Null when the Games row is empty.
    private var gamesCatId: String? = null

    /**
     * Read-only view of gamesCatId for callers outside this class.
     */
    val gamesCategoryId: String?
        get() = gamesCatId

    // Per-game crest URLs, feeding the Games-row card logo band.
    var gameCrests by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    // Per-game enrichment (day and match state), keyed per game.
    var gameEnrich by mutableStateOf<Map<String, GameEnrich>>(emptyMap())
        private set

    // Match state for the Games row.
    var gameMatches by mutableStateOf<List<GameMatch>>(emptyList())
        private set

    // Featured hero carousel items.
    var featured by mutableStateOf<List<FeaturedItem>>(emptyList())
        private set

    // Set when the bundled fallback featured list was used.
    var featuredIsFallback by mutableStateOf(false)
        private set

    // True when more matched games are from yesterday (day == -1) than from
    // today (day == 0). Games without a day are ignored.
    val gamesListIsYesterday: Boolean
        get() {
            val matched = gameEnrich.values.filter { it.matched && it.day != null }
            // With no matched games that have a day, the row is treated as today's.
            if (matched.isEmpty()) return false
            // A tie counts as today; days [-1, -1, 0] gives true, while [-1, 0] gives false.
            return matched.count { it.day == -1 } > matched.count { it.day == 0 }
        }

    // Games-row channel waiting to be played; cleared by [consumeGamePlay].
    var pendingGameChannel by mutableStateOf<LiveChannel?>(null)
        private set

    // Queue a live channel for playback.
    fun requestLivePlay(ch: LiveChannel) { pendingPlayChannel = ch }

    /**
     * Only one game channel can wait; a second request replaces one that has not been consumed.
     */
    fun requestGamePlay(ch: LiveChannel) { pendingGameChannel = ch }

    fun consumeGamePlay() { pendingGameChannel = null }

    // Deep link waiting to be handled; cleared by [consumeDeepLink].
    var pendingDeepLink by mutableStateOf<DeepLink?>(null)
        private set

    /**
     * Only one deep link can wait; a newer one replaces one that has not been handled.
     */
    fun setDeepLink(d: DeepLink) { pendingDeepLink = d }

    fun consumeDeepLink() { pendingDeepLink = null }

    // Look up a live channel by id. Null when the id is null, no repository is
    // loaded, or the channel is no longer there.
    fun deepLinkChannel(id: String?): LiveChannel? {
        if (id == null) return null
        return repo?.liveChannelById(id)
    }

    // Reminder that is due to be shown.
    var dueReminder by mutableStateOf<Reminder?>(null)
        private set

    // Live channel queued by [requestLivePlay].
    var pendingPlayChannel by mutableStateOf<LiveChannel?>(null)
        private set

    // Last-selected category id per library section. Kept in-memory only.
    val lastCategory: HashMap<ContentKind, String> = hashMapOf()

    // Focus-routing handoff keys.
    var pendingFocusId: String? = null

    var lastLiveChannelId: String? = null
}
