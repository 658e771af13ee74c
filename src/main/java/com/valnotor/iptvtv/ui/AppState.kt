package com.valnotor.iptvtv.ui

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Account
import com.valnotor.iptvtv.data.ActivationConfig
import com.valnotor.iptvtv.data.ActivePairing
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.AppVersion
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.Billing
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ClientListItem
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.DeepLink
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.EpgEntry
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.FeaturedItem
import com.valnotor.iptvtv.data.GameEnrich
import com.valnotor.iptvtv.data.GameMatch
import com.valnotor.iptvtv.data.GamesParser
import com.valnotor.iptvtv.data.IptvConfig
import com.valnotor.iptvtv.data.LicenseStatus
import com.valnotor.iptvtv.data.ListEntry
import com.valnotor.iptvtv.data.LiveChannel
import com.valnotor.iptvtv.data.NetDiagnosis
import com.valnotor.iptvtv.data.NewsProfile
import com.valnotor.iptvtv.data.Profile
import com.valnotor.iptvtv.data.RecentChannel
import com.valnotor.iptvtv.data.Reminder
import com.valnotor.iptvtv.data.Repository
import com.valnotor.iptvtv.data.ServerMeta
import com.valnotor.iptvtv.data.WeatherNow
import com.valnotor.iptvtv.data.XtreamClient
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Estado global do app.
 */
class AppState : ViewModel() {
    private var appContext: Context? = null
    // Category id that [games] was derived from. Null when the Games row is empty.
    private var gamesCatId: String? = null
    private var gamesEnrichPolling = false
    private var hbStarted = false
    var identity: DeviceIdentity? = null
        private set
    private var keyInjector: ((String) -> Unit)? = null
    private var keyPolling = false
    // Kiosk: conta gerida pelo servidor.
    private var managedMode = false
    private var newsPolling = false
    private var pairingPolling = false
    internal var pendingBootConfig: IptvConfig? = null
    internal var profilePicked = false
    private var reminderPolling = false
    internal var serverCode: String? = null
    private var started = false
    private var tts: TextToSpeech? = null
    private var ttsPending: String? = null
    private var ttsReady = false
    private var updateChecked = false
    private var voicePolling = false
    /**
     * This install's device id. Stays "unknown" until set from inside this class.
     */
    var deviceId: String = "unknown"
        private set

    var phase by mutableStateOf(Phase.LOADING)
        internal set
    var language by mutableStateOf("pt")
        private set
    // Estado da licença do dispositivo.
    var license by mutableStateOf<LicenseStatus?>(null)
        internal set
    var billing by mutableStateOf<Billing?>(null)
        private set
    var activationUi by mutableStateOf<ActivationUi>(ActivationUi.Idle)
        internal set
    private var appVersion: String = "1.0"

    var deviceCode by mutableStateOf<String?>(null)
        private set
    // Contas salvas + conta ativa (persistidas em AppPrefs).
    var accounts by mutableStateOf<List<Account>>(emptyList())
        private set
    var activeAccountId by mutableStateOf<String?>(null)
        private set
    var addingAccount by mutableStateOf(false)
        internal set
    internal var addMode = "local"
    // Listas do cliente.
    var clientLists by mutableStateOf<List<ClientListItem>>(emptyList())
        private set

    // -- Perfis --
    var profiles by mutableStateOf<List<Profile>>(emptyList())
        private set
    var activeProfileId by mutableStateOf("")
        internal set
    var kidsRailItems by mutableStateOf<List<FeaturedItem>>(emptyList())
        private set

    // Section the Settings panel should open at; null when there is no pending request.
    var settingsSectionRequest by mutableStateOf<String?>(null)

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

    // Games-row channel waiting to be played; cleared by [consumeGamePlay].
    var pendingGameChannel by mutableStateOf<LiveChannel?>(null)
        private set

    // Deep link waiting to be handled; cleared by [consumeDeepLink].
    var pendingDeepLink by mutableStateOf<DeepLink?>(null)
        private set

    // Reminder that is due to be shown.
    var dueReminder by mutableStateOf<Reminder?>(null)
        private set

    // Live channel queued by [requestLivePlay].
    var pendingPlayChannel by mutableStateOf<LiveChannel?>(null)
        private set

    // Avoids offering the same reminder again if the server has not acked it yet
    private val handledReminderIds = HashSet<String>()
    // Cache: último grupo do utilizador por tipo.
    // Last-selected category id per library section. Kept in-memory only.
    val lastCategory: HashMap<ContentKind, String> = hashMapOf()

    // Focus-routing handoff keys.
    var pendingFocusId: String? = null

    var lastLiveChannelId: String? = null

    // --- Estado observável ---
    // Já assistidos.
    var watched by mutableStateOf<Set<String>>(emptySet())
        internal set
    // Categorias desbloqueadas na sessão.
    var unlockedCats by mutableStateOf<Set<String>>(emptySet())
        private set
    var clientAdultLive by mutableStateOf<Set<String>>(emptySet())
        private set
    var clientAdultVod by mutableStateOf<Set<String>>(emptySet())
        private set
    var weather by mutableStateOf<WeatherNow?>(null)
        private set

    // Phones currently paired with this TV (empty when none).
    var pairedPhones by mutableStateOf<List<ActivePairing>>(emptyList())
        private set

    // News profile for this device, fetched from the backend.
    var newsProfile: NewsProfile? by mutableStateOf(null)
        private set

    var lastNewsTopic: String = ""

    // The Home row that held focus last (-1: the dock), focused again when Home comes back.
    var homeFocusRow = -1

    // Reload do app em curso.
    var reloading by mutableStateOf(false)
        private set
    // App update on offer (a strictly higher version code), and the download progress:
    // null idle, -1 indeterminate, 0..100.
    var updateInfo by mutableStateOf<AppVersion?>(null)
        private set
    var updateProgress by mutableStateOf<Int?>(null)
        internal set
    /**
     * Matches single bracket characters only, so the text inside is kept: "News (HD)" becomes
     * "News HD".
     */
    private val PARENS = Regex("""[\(\)\[\]]""")

    // --- Search ---
    var pendingSearchQuery by mutableStateOf<String?>(null)
        private set
    /**
     * Bumped on every call, even when the query is unchanged, so observers keyed on the counter
     * see a repeated search.
     */
    var searchSeq by mutableStateOf(0)
        private set
    var pendingCategoryName by mutableStateOf<String?>(null)
        private set
    var pendingCategoryKind by mutableStateOf<ContentKind?>(null)
        private set
    var categorySeq by mutableStateOf(0)
        private set

    /**
     * Builds a new Strings on every read, so it follows language changes without caching.
     */
    val strings: Strings
        get() = Strings(Lang.fromCode(language))

    /**
     * Skipped when the language is unchanged. Before appContext is set, the change stays in memory
     * only and is not persisted.
     */
    fun setUiLanguage(lang: String) {
        if (lang != language) {
            language = lang
            appContext?.let { AppPrefs.setLanguage(it, lang) }
        }
    }

    /**
     * Managed accounts can never log out, even with a session.
     */
    val canLogout: Boolean get() = !managedMode && config != null
    val hasSession: Boolean get() = config != null
    val isManaged: Boolean get() = managedMode
    val activeServerCode: String? get() = serverCode

    val deviceMac: String? get() = identity?.mac
    val appVersionName: String get() = appVersion

    /**
     * When no profile matches activeProfileId, as with the initial "", the result is false, so the
     * profile is treated as not kids.
     */
    val activeProfileIsKids: Boolean get() = profiles.firstOrNull { it.id == activeProfileId }?.isKids == true
    val activeProfile: Profile? get() = profiles.firstOrNull { it.id == activeProfileId }
    val kidsMode: Boolean get() = activeProfileIsKids

    // Categorias permitidas em Kids por tipo (vazio = deixa tudo).
    fun kidsCatsFor(kind: ContentKind): Set<String> {
        val s = config?.server
        return when (kind) {
            ContentKind.LIVE -> s?.kidsLiveCategoryIds
            ContentKind.VOD -> s?.kidsVodCategoryIds
            ContentKind.SERIES -> s?.kidsSeriesCategoryIds
        } ?: emptySet()
    }

    // Em Kids + whitelist: mostra só as categorias permitidas.
    fun kidsVisibleCats(kind: ContentKind, all: List<Category>): List<Category> {
        if (!kidsMode) return all
        val allowed = kidsCatsFor(kind)
        if (allowed.isEmpty()) return all
        return all.filter { it.id in allowed }
    }

    internal fun refreshAccounts() {
        // Does nothing until appContext is set, leaving the current lists as they are.
        val ctx = appContext ?: return
        accounts = AppPrefs.loadAccounts(ctx)
        activeAccountId = AppPrefs.activeAccountId(ctx)
    }

    /**
     * A client-sourced config wins even in managed mode. Managed mode without it gives "none", so
     * no list is offered.
     */
    val multiListMode: String
        get() = when {
            config?.source == "client" -> "client"
            !managedMode -> "local"
            else -> "none"
        }

    /**
     * The subtitle falls back to the server code, or to the username, when no URL or DNS is set.
     * In client mode the active flag comes from each item, in local mode from matching
     * activeAccountId.
     */
    val listEntries: List<ListEntry>
        get() = when (multiListMode) {
            "client" -> clientLists.map {
                ListEntry(it.id, it.name, it.serverUrl ?: it.serverCode, it.active)
            }
            "local" -> accounts.map {
                ListEntry(it.id, it.label, it.config.dnsActive ?: it.config.username, it.id == activeAccountId)
            }
            else -> emptyList()
        }

    val listFull: Boolean
        get() = (if (multiListMode == "client") clientLists else accounts).size >= 5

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

    // Request that Settings open scrolled to [section].
    fun openSettingsAt(section: String) {
        // A newer request overwrites one that Settings has not yet handled.
        settingsSectionRequest = section
    }

    /**
     * Read-only view of gamesCatId for callers outside this class.
     */
    val gamesCategoryId: String?
        get() = gamesCatId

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

    // Queue a live channel for playback.
    fun requestLivePlay(ch: LiveChannel) { pendingPlayChannel = ch }

    /**
     * Only one game channel can wait; a second request replaces one that has not been consumed.
     */
    fun requestGamePlay(ch: LiveChannel) { pendingGameChannel = ch }

    fun consumeGamePlay() { pendingGameChannel = null }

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

    // Chave "tipo:item:episódio" usada no conjunto de assistidos.
    private fun wkey(kind: String, itemId: String, episodeId: String?) =
        "$kind:$itemId:${episodeId ?: ""}"

    /**
     * A null episodeId and an empty one give the same key, e.g. "movie:42:".
     */
    fun isWatched(kind: String, itemId: String, episodeId: String?): Boolean =
        watched.contains(wkey(kind, itemId, episodeId))

    /**
     * A kids profile never sees a category as unlocked, even if it is in unlockedCats.
     */
    fun isUnlocked(catId: String): Boolean = !activeProfileIsKids && unlockedCats.contains(catId)

    fun unlockCat(catId: String) {
        unlockedCats = unlockedCats + catId
    }

    // PIN do controle parental; "0000" quando não configurado ou em branco.
    val parentalPin: String
        get() = config?.parentalPin?.ifBlank { "0000" } ?: "0000"

    /**
     * False when config or server is null.
     */
    fun isProviderLive(catId: String): Boolean =
        config?.server?.adultLiveCategoryIds?.contains(catId) == true

    fun isProviderVod(catId: String): Boolean =
        config?.server?.adultVodCategoryIds?.contains(catId) == true

    fun isParentalLive(catId: String): Boolean = isProviderLive(catId) || clientAdultLive.contains(catId)

    fun isParentalVod(catId: String): Boolean = isProviderVod(catId) || clientAdultVod.contains(catId)

    // Categorias marcadas pelo provedor não podem ser alteradas pelo cliente.
    fun toggleParental(catId: String, kind: String, block: Boolean) {
        if (kind == "live") {
            if (isProviderLive(catId)) return
            clientAdultLive = if (block) clientAdultLive + catId else clientAdultLive - catId
        } else {
            if (isProviderVod(catId)) return
            clientAdultVod = if (block) clientAdultVod + catId else clientAdultVod - catId
        }
        // Local state changes first. A backend failure is swallowed and the local change is kept.
        viewModelScope.launch {
            toggleParentalWork(block, kind, catId)
        }
    }

    internal suspend fun refreshParentalCats() {
        // Any fetch failure resets both client sets to empty, so client-side blocks are not shown
        // until the next successful refresh.
        val (live, vod) = runCatching { Backend.fetchParentalCats(deviceId) }
            .getOrDefault(emptySet<String>() to emptySet<String>())
        clientAdultLive = live
        clientAdultVod = vod
    }

    fun changeParentalPin(newPin: String) {
        config = config?.copy(parentalPin = newPin)
        // In managed mode the PIN goes only to the backend and is not saved to local prefs.
        if (managedMode) {
            viewModelScope.launch {
                runCatching { Backend.updateParentalPin(deviceId, newPin) }
            }
            return
        }
        appContext?.let { AppPrefs.savePin(it, newPin) }
    }

    fun start(deviceId: String, context: Context) {
        // Runs once per ViewModel. Later calls with another deviceId or context are ignored.
        if (started) return
        started = true
        this.deviceId = deviceId
        appContext = context.applicationContext
        language = AppPrefs.language(context.applicationContext)
        initTts(context.applicationContext)
        identity = DeviceIdentity.get(context)
        appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "1.0"
        // O device-code não pode bloquear a abertura do app: carrega em background.
        viewModelScope.launch {
            // On failure deviceCode stays null and startup goes on.
            deviceCode = runCatching { Backend.fetchDeviceCode(deviceId, identity?.mac) }.getOrNull()
        }
        viewModelScope.launch {
            // These run one after another in a single coroutine, so every poller starts only after
            // loadEverything returns.
            loadEverything()
            startGamesEnrichPolling()
            startReminderPolling()
            startVoiceIntentPolling()
            startPlayerKeyPolling()
            startNewsPolling()
            startHeartbeatAndLicense()
            startPairingPolling()
            checkAppUpdate()
        }
    }

    // --- TTS (voz) ---
    private fun initTts(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Força o idioma pt-BR.
                tts?.setLanguage(Locale("pt", "BR"))
                ttsReady = true
                // Speaks the text held while the engine was starting. If init does not report
                // SUCCESS, ttsReady stays false and the held text is never spoken.
                ttsPending?.let { say(it); ttsPending = null }
            }
        }
    }

    // Fala o texto; se o engine ainda não está pronto, guarda pra falar quando ficar.
    fun say(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val engine = tts
        // QUEUE_FLUSH cuts off anything still being spoken. Before the engine is ready only the
        // latest text is kept, so earlier requests are dropped.
        if (ttsReady && engine != null) engine.speak(t, TextToSpeech.QUEUE_FLUSH, null, "voice")
        else ttsPending = t
    }

    override fun onCleared() {
        tts?.shutdown()
        tts = null
        super.onCleared()
    }

    // --- Pareamento pelo painel web enquanto o app está aberto: poll de 25s, só se já está READY.
    private fun startPairingPolling() {
        if (pairingPolling) return
        pairingPolling = true
        viewModelScope.launch {
            while (true) {
                // Loops until viewModelScope is cancelled when the ViewModel is cleared.
                if (phase == Phase.READY) refreshActivePairing()
                delay(25_000)
            }
        }
    }

    private fun startNewsPolling() {
        if (newsPolling) return
        newsPolling = true
        viewModelScope.launch {
            while (true) {
                if (phase == Phase.READY) {
                    val w = runCatching { Backend.fetchWeather(deviceId) }.getOrNull()
                    // A failed fetch keeps the previous weather.
                    if (w != null) weather = w
                    // Refresh every 30 minutes once ready.
                    delay(1_800_000L)
                } else {
                    // Before READY the phase is rechecked every 2 s, so the first fetch follows
                    // readiness quickly.
                    delay(2_000L)
                }
            }
        }
    }

    // Fetches the device's news profile; a failed fetch leaves the current profile unchanged.
    fun loadNewsProfile() {
        viewModelScope.launch {
            val p = runCatching { com.valnotor.iptvtv.data.Backend.fetchNewsProfile(deviceId) }.getOrNull()
            if (p != null) newsProfile = p
        }
    }

    // Saves interests and team to the backend; a failed save is ignored and the
    // in-memory profile is updated either way.
    fun saveNewsProfile(interests: List<String>, team: String?) {
        viewModelScope.launch {
            runCatching {
                com.valnotor.iptvtv.data.Backend.saveNewsProfile(deviceId, interests, team)
            }
            // If no profile has loaded yet this stays null, since copy only runs on an existing
            // profile.
            newsProfile = newsProfile?.copy(interests = interests, team = team)
        }
    }

    // Polls voice intents for the device id and, if none arrived, for the pairing id.
    private fun startVoiceIntentPolling() {
        if (voicePolling) return
        voicePolling = true
        viewModelScope.launch {
            while (true) {
                // Polling pauses while a deep link is pending, so an unhandled intent is never
                // overwritten by a newer one.
                if (phase == Phase.READY && pendingDeepLink == null) {
                    val intent = runCatching { Backend.fetchVoiceIntent(deviceId) }.getOrNull()
                    if (intent != null) pendingDeepLink = intent
                    if (pendingDeepLink == null) {
                        val linkIntent = runCatching { Backend.fetchVoiceIntent(pairingDeviceId) }.getOrNull()
                        if (linkIntent != null) pendingDeepLink = linkIntent
                    }
                }
                delay(4_000L)
            }
        }
    }

    // Player key relay: the loop drains keys from the backend and routes each one to
    // the registered injector (keys are dropped when no injector is set).
    fun registerKeyInjector(inj: ((String) -> Unit)?) { keyInjector = inj }

    private fun startPlayerKeyPolling() {
        // The flag is never reset, so repeated calls start at most one loop, which runs until
        // viewModelScope is cancelled.
        if (keyPolling) return
        keyPolling = true
        viewModelScope.launch {
            while (true) {
                // A failed poll counts as an empty batch, so errors fall into the 250 ms wait
                // instead of spinning; a non-empty batch loops again with no delay.
                val keys = runCatching { Backend.pollPlayerKeys(deviceId) }.getOrDefault(emptyList())
                keys.forEach { k -> keyInjector?.invoke(k) }
                // Drain fast; poll every 250 ms when idle.
                if (keys.isEmpty()) delay(250)
            }
        }
    }

    fun reloadProvider() {
        if (reloading || phase == Phase.LOADING) return
        reloading = true
        viewModelScope.launch {
            phase = Phase.LOADING
            loadingStage = strings.ldUpdatingList
            loadEverything()
            reloading = false
        }
    }

    /** Wykonuje kontrolę dostępu do licencji
     */
    private suspend fun accessAllowed(partnerCovered: Boolean): Boolean {
        val idt = identity ?: return true
        val status = runCatching { Backend.licenseStatus(idt) }.getOrNull() ?: return true
        license = status
        if (status.state == "blocked") return false
        if (status.state == "expired" && !partnerCovered) return false
        return true
    }

    internal suspend fun loadEverything() {
        val fromBackend = runCatching { Backend.fetchConfig(deviceId) }.getOrNull()
        if (fromBackend != null &&
            (fromBackend.source == "admin" || fromBackend.source == "client") &&
            fromBackend.enabled &&
            fromBackend.type == "xtream" && fromBackend.serverUrl != null
        ) {
            managedMode = true
            // Klient bez God Mode (server == null) musi mieć aktywną licencję.
            if (fromBackend.source == "client" && fromBackend.server == null) {
                if (!accessAllowed(partnerCovered = false)) {
                    phase = Phase.LICENSE_BLOCKED
                    return
                }
            }
            bootWithConfig(fromBackend)
            return
        }
        managedMode = false

        if (appContext == null) { phase = Phase.ERROR; return }

        // ─ Choosing the active account (Multi-Account) ─
        refreshAccounts()
        val active = accounts.firstOrNull { it.id == activeAccountId } ?: accounts.firstOrNull()
        if (active == null) { phase = Phase.ACTIVATION; return }

        activeAccountId = active.id
        val saved = active.config
        serverCode = saved.code
        val partner = saved.server != null
        if (!accessAllowed(partner)) { phase = Phase.LICENSE_BLOCKED; return }

        val resolved = resolveSelfServiceConfig(saved)
        if (resolved == null) {
            activationUi = ActivationUi.Error(strings.errCantConnect)
            phase = Phase.ACTIVATION
            return
        }
        // Sending the working DNS to the server.
        val url = resolved.serverUrl
        if (url != null) {
            runCatching {
                Backend.pushSelfConfig(
                    deviceId, url,
                    saved.username, saved.password, saved.code
                )
            }
        }

        bootWithConfig(resolved)
    }

    /** Returns the config with the first working DNS address, or null.
     */
    private suspend fun resolveSelfServiceConfig(saved: ActivationConfig): IptvConfig? {
        val candidates = buildList {
            saved.dnsActive?.let { add(it) }
            addAll(saved.dnsList)
        }.distinct()
        val working = candidates.firstOrNull {
            XtreamClient.authTest(it, saved.username, saved.password) == XtreamClient.AuthResult.AUTH_OK
        } ?: return null
        if (saved.dnsActive != null && working != saved.dnsActive) {
            val idt = identity
            if (idt != null) {
                runCatching { Backend.appTelemetry(idt, "dns_switch", working, saved.code ?: working) }
            }
        }
        // Saving the working DNS as the active one.
        appContext?.let { AppPrefs.saveActivation(it, saved.copy(dnsActive = working)) }

        val code = saved.code
        if (code == null) {
            return makeConfig(saved.username, saved.password, working, saved.server)
        }
        // ── Reading metadata for the panel ──
        // Server metadata for the code, with a 2.5 s timeout.
        val meta = withTimeoutOrNull(2500) { fetchServerInfo(code) }
        val serverMeta = meta?.dnsMeta?.get(working) ?: meta?.meta ?: saved.server
        return makeConfig(saved.username, saved.password, working, serverMeta)
    }

    internal fun makeConfig(user: String, pass: String, dns: String, server: ServerMeta?): IptvConfig {
        return IptvConfig(
            type = "xtream",
            name = server?.name ?: "Aura Player",
            serverUrl = dns,
            username = user,
            password = pass,
            m3uUrl = null,
            server = server,
            parentalPin = appContext?.let { AppPrefs.parentalPin(it) } ?: "0000",
            enabled = true
        )
    }

    // ── Activation ────────────────────────────────────────────────────────────

    /** Validates the fields and starts activation in the background. */
    fun submitActivation(mode: String, code: String, dnsInput: String, user: String, pass: String) {
        val ctx = appContext ?: return
        val identityNow = identity ?: return
        // User and password are required in every mode.
        if (user.isBlank() || pass.isBlank()) {
            activationUi = ActivationUi.Error(strings.errFillFields)
            return
        }
        if (mode == "code" && code.isBlank()) {
            activationUi = ActivationUi.Error(strings.errFillFields)
            return
        }
        if (mode == "dns" && dnsInput.isBlank()) {
            activationUi = ActivationUi.Error(strings.errFillFields)
            return
        }
        activationUi = ActivationUi.Loading
        viewModelScope.launch {
            runCatching {
                // Every mode other than "code", including unknown ones, takes the credential
                // path; in code mode the DNS field is not checked.
                submitActivationWork(mode, code, dnsInput, user, pass, ctx, identityNow)
            }.onFailure {
                // A failure with no message shows an empty error.
                activationUi = ActivationUi.Error(it.message ?: "")
            }
        }
    }

    // ── App update check / install ────────────────────────────────────────────

    private fun checkAppUpdate() {
        // The flag is set before the context check, so a call made while the context is missing
        // still uses up the only check.
        if (updateChecked) return
        updateChecked = true
        val ctx = appContext ?: return
        viewModelScope.launch {
            val localCode = runCatching {
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            }.getOrNull() ?: return@launch
            val latest = runCatching { Backend.fetchAppVersion(ctx.packageName) }.getOrNull() ?: return@launch
            // Only a strictly higher version code offers an update.
            if (latest.versionCode > localCode) updateInfo = latest
        }
    }

    fun downloadAndInstallUpdate(onError: (String) -> Unit) {
        val ctx = appContext ?: return
        val info = updateInfo ?: return
        // A non-null progress means a download is already running, so a second call does nothing
        // until the first one ends.
        if (updateProgress != null) return
        // This is set before the coroutine starts so that a call made right after this one is
        // already rejected.
        updateProgress = -1
        viewModelScope.launch {
            runCatching {
                // Progress is cleared before installing; a failed download or installer launch
                // is reported through onError.
                DownloadInstallUpdate(ctx, info, this@AppState, onError)()
            }.onFailure {
                updateProgress = null
                onError(it.message ?: "")
            }
        }
    }

    // ── Background loops ──────────────────────────────────────────────────────

    private fun startHeartbeatAndLicense() {
        if (hbStarted) return
        hbStarted = true
        viewModelScope.launch {
            // The tick starts at 0, so the license is checked on the first ready heartbeat and
            // then every 12 × 5 min = 60 min.
            var tick = 0
            while (true) {
                if (phase == Phase.READY) {
                    val idNow = identity
                    if (idNow != null) {
                        // A failed heartbeat is ignored, and the loop keeps its schedule.
                        runCatching {
                            val mode = when {
                                managedMode -> "managed"
                                serverCode != null -> "code"
                                else -> "dns"
                            }
                            // In managed mode the server is always the config URL. Otherwise the
                            // server code is used first, then the config URL.
                            val server = if (managedMode) config?.serverUrl else serverCode ?: config?.serverUrl
                            val iptvHost = config?.serverUrl
                            Backend.appHeartbeat(idNow, mode, server, iptvHost, appVersion)
                        }
                        // the license is polled every 12th heartbeat, and never in managed mode
                        if (!managedMode && tick % 12 == 0) {
                            val lic = runCatching { Backend.licenseStatus(idNow) }.getOrNull()
                            if (lic != null) {
                                license = lic
                                // Any other license state leaves the phase unchanged.
                                if (lic.state == "expired" || lic.state == "blocked") phase = Phase.LICENSE_BLOCKED
                            }
                        }
                    }
                } else {
                    // not ready yet: check again shortly without counting a heartbeat
                    delay(10_000L)
                    continue
                }
                tick++
                delay(5 * 60 * 1000L)
            }
        }
    }

    /** Reports a playback quality event in the background. */
    fun reportQuality(
        event: String,
        channel: LiveChannel? = null,
        nodeIp: String? = null,
        network: String? = null,
        metrics: ResilientPlayer.Metrics? = null,
    ) {
        val idNow = identity ?: return
        // The server is taken when the event is reported, not when it is sent.
        val serverRef = if (managedMode) config?.serverUrl else serverCode ?: config?.serverUrl
        viewModelScope.launch {
            reportQuality(idNow, event, serverRef, channel, nodeIp, network, metrics)
        }
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    fun logout() {
        val ctx = appContext ?: return
        // Identity and context are kept. The heartbeat loop keeps running and skips sending until
        // the phase is READY again.
        AppPrefs.clearActivation(ctx)
        accounts = emptyList()
        activeAccountId = null
        addingAccount = false
        config = null
        repo = null
        license = null
        serverCode = null
        activationUi = ActivationUi.Idle
        phase = Phase.ACTIVATION
    }

    // Clears the loaded state and loads everything again; ignored while a reload is running.
    private fun reloadActive(stage: String? = null) {
        if (reloading) return
        reloading = true
        viewModelScope.launch {
            phase = Phase.LOADING
            loadingStage = stage
            config = null
            repo = null
            license = null
            loadEverything()
            reloading = false
        }
    }

    // ─── account page actions (client-driven model) ──────────────────────
    // client: selecting a different list pushes the active pointer up,
    // refreshes the lists, then reloads everything from the new active
    // list. local: flips the on-device active pointer. off: no-op.
    fun activateEntry(id: String) {
        if (reloading || phase == Phase.LOADING) return
        when (multiListMode) {
            "client" -> {
                if (clientLists.find { it.id == id }?.active == true) return
                reloading = true
                viewModelScope.launch {
                    runCatching {
                        com.valnotor.iptvtv.data.Backend.clientActivateList(deviceId, id)
                    }
                    clientLists = runCatching {
                        com.valnotor.iptvtv.data.Backend.clientLists(deviceId)
                    }.getOrDefault(clientLists)
                    phase = Phase.LOADING
                    loadingStage = strings.ldChangingList
                    config = null
                    repo = null
                    license = null
                    loadEverything()
                    reloading = false
                }
            }
            "local" -> {
                val ctx = appContext ?: return
                if (id == activeAccountId) return
                AppPrefs.setActive(ctx, id)
                refreshAccounts()
                reloadActive()
            }
        }
    }

    fun removeEntry(id: String) {
        when (multiListMode) {
            "client" -> {
                viewModelScope.launch {
                    val wasActive = clientLists.find { it.id == id }?.active == true
                    runCatching { com.valnotor.iptvtv.data.Backend.clientDeleteList(deviceId, id) }
                    clientLists = runCatching {
                        com.valnotor.iptvtv.data.Backend.clientLists(deviceId)
                    }.getOrDefault(clientLists)
                    if (wasActive) reloadActive(strings.ldUpdatingList)
                }
            }
            "local" -> {
                val ctx = appContext ?: return
                val removingActive = id == activeAccountId
                AppPrefs.removeAccount(ctx, id)
                refreshAccounts()
                if (accounts.isEmpty()) { logout(); return }
                if (removingActive) reloadActive()
            }
        }
    }

    // Opens the "+ Add a list" flow unless the list limit is reached.
    fun beginAddList() {
        if (listFull) return
        addMode = multiListMode
        addingAccount = true
        activationUi = ActivationUi.Idle
        phase = Phase.ACTIVATION
    }

    fun cancelAddAccount() {
        addingAccount = false
        phase = if (config != null) Phase.READY else Phase.ACTIVATION
    }

    // Checks the license again in the background for the current device identity.
    fun recheckLicense() {
        val id = identity ?: return
        viewModelScope.launch {
            recheckLicense(id)
        }
    }

    // ── Play Billing ─────────────────────────────────────────────────────
    fun startBilling() {
        val b = billing
        if (b != null) { b.connect(); return }
        val ctx = appContext ?: return
        val newBilling = Billing(
            context = ctx,
            scope = viewModelScope,
            reportPurchase = { productId, token ->
                val ident = identity
                if (ident == null) false
                else runCatching {
                    com.valnotor.iptvtv.data.Backend.reportPlayPurchase(ident, productId, token)
                }.getOrNull() != null
            },
            onLicenseUpdated = {
                recheckLicense()
            },
        )
        billing = newBilling
        newBilling.connect()
    }

    /**
     * Leaves the phase at ACTIVATION when the live check fails outside managed mode, at
     * PROFILE_PICK when profiles exist and none was picked yet, and otherwise at READY.
     */
    internal suspend fun bootWithConfig(cfg: IptvConfig) {
        phase = Phase.LOADING
        config = cfg
        val repo = Repository(cfg)
        this.repo = repo
        val s = strings
        loadingStage = s.ldLibrary
        favorites = Backend.fetchFavorites(deviceId)
        continueItems = Backend.fetchContinue(deviceId)
        // Parental category lists are awaited before the catalogue loads.
        refreshParentalCats()
        watched = Backend.fetchWatched(deviceId)
        recentChannels = Backend.fetchRecent(deviceId)

        loadingStage = s.ldLive
        var attempts = 0
        var ok = false
        // Up to three attempts; each one is judged by the live check under a 20s cap.
        while (attempts < 3 && !ok) {
            attempts++
            runCatching { repo.categories(ContentKind.LIVE) }
            // A timeout yields null and a thrown error yields false, so only a preload that
            // returns true within 20s passes.
            ok = runCatching { withTimeoutOrNull(20_000) { BootPreload(repo)() } == true }.getOrDefault(false)
            // There is no pause after the third try, so the worst case is 3 × 20s + 2 × 1.5s =
            // 63s.
            if (!ok && attempts < 3) {
                loadingStage = s.reconnecting
                delay(1500)
            }
        }
        if (!ok && !managedMode) {
            activationUi = ActivationUi.Error(s.errCantConnect)
            phase = Phase.ACTIVATION
            return
        }
        // Managed mode continues the boot even when the live check failed.
        runCatching { repo.categories(ContentKind.VOD) }
        runCatching { repo.categories(ContentKind.SERIES) }
        loadingStage = s.ldMovies; loadingUnit = s.unitMovies; loadingCount = 0
        // The loader shows the running count from these callbacks; vodCount() sets
        // the final number once the preload settles.
        runCatching { repo.preloadVod { n -> loadingCount = n } }
        loadingCount = repo.vodCount()
        // Keeps the final movie count on screen before the series stage resets it.
        delay(1800)

        loadingStage = s.ldSeries; loadingUnit = s.unitSeries; loadingCount = 0
        runCatching { repo.preloadSeries { n -> loadingCount = n } }
        loadingCount = repo.seriesCount()
        // Not awaited: runs in the background while the boot continues.
        viewModelScope.launch { runCatching { repo.preloadSeriesDetails() }; BootWarmIndex(repo)() }
        delay(1800)

        // Kids mode loads only the kids home; otherwise games and featured rails load.
        if (kidsMode) {
            loadingStage = s.ldKids
            loadKidsHome()
        } else {
            loadingStage = s.ldGames
            loadTodayGames(allowAllChannels = true)
            loadingStage = s.ldFeatured
            loadFeaturedItems()
        }

        // Profile fetch errors degrade to no profiles and no active profile.
        val (profiles, activeId) = runCatching {
            Backend.fetchProfiles(deviceId)
        }.getOrNull() ?: (emptyList<Profile>() to "")
        this.profiles = profiles
        activeProfileId = activeId
        // With no profiles, or a profile already picked, the boot goes straight to READY.
        if (profiles.isNotEmpty() && !profilePicked) {
            // The config is kept so the boot can finish after a profile is picked.
            pendingBootConfig = cfg
            phase = Phase.PROFILE_PICK
            return
        }
        phase = Phase.READY
    }

    /**
     * Picks the profile and loads its saved data (PickProfile), then finishes the boot.
     */
    fun pickProfile(id: String) { viewModelScope.launch { runCatching { PickProfile(id, this@AppState)() } } }

    fun openProfilePicker() {
        viewModelScope.launch {
            // Re-read profiles from the backend; on failure keep the current list and active profile.
            val (list, active) = runCatching { Backend.fetchProfiles(deviceId) }.getOrNull() ?: (profiles to activeProfileId)
            profiles = list; activeProfileId = active; phase = Phase.PROFILE_PICK
        }
    }

    fun refreshProfiles() {
        viewModelScope.launch {
            runCatching { Backend.fetchProfiles(deviceId) }.getOrNull()?.let { (list, active) ->
                profiles = list; activeProfileId = active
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
            // DeleteProfile re-reads the profiles and then calls onDone(true) on success, or only
            // onDone(false) on failure; the home refresh runs either way.
            DeleteProfile(id, this@AppState, onDone)()
            runCatching { refreshHome() }
        }
    }

    /**
     * A failed fetch leaves profiles and the active profile unchanged.
     */
    internal suspend fun refreshProfilesSync() { runCatching { Backend.fetchProfiles(deviceId) }.getOrNull()?.let { (list, active) -> profiles = list; activeProfileId = active } }

    // Replaces bracket matches and collapses whitespace; falls back to the trimmed input if nothing is left.
    private fun cleanTitle(s: String): String { val t = s.replace(PARENS, " ").replace(Regex("""\s+"""), " ").trim(); return if (t.isBlank()) s.trim() else t }

    /** Full refresh of the home screen; kids mode only loads the kids rails. */
    suspend fun refreshHome() {
        if (kidsMode) {
            loadKidsHome()
            return
        }
        // Leaving kids mode must drop the kids rail, or it would stay on screen.
        kidsRailItems = emptyList()
        loadTodayGames(allowAllChannels = true)
        loadFeaturedItems()
    }

    /** Kids home: builds the featured rail and the kids rail from the kids VOD
     *  and series categories, and clears the games rail. */
    private suspend fun loadKidsHome() {
        val repo = repo ?: return
        val server = config?.server
        // Up to 14 titles per category; a category that fails to load is skipped.
        val movies = server?.kidsVodCategoryIds.orEmpty()
            .flatMap { catId -> runCatching { repo.movies(catId) }.getOrDefault(emptyList()).take(14) }
            .map { m -> FeaturedItem(ContentKind.VOD, m.id, cleanTitle(m.name), m.poster, null, plot = m.plot) }
        val series = server?.kidsSeriesCategoryIds.orEmpty()
            .flatMap { catId -> runCatching { repo.seriesList(catId) }.getOrDefault(emptyList()).take(14) }
            .map { s -> FeaturedItem(ContentKind.SERIES, s.id, cleanTitle(s.name), s.poster, null, plot = s.plot) }
        // Featured rail prefers movies, the kids rail prefers series; the kids rail
        // never repeats a featured title.
        val movieRail = movies.ifEmpty { series }.distinctBy { it.id }.take(14)
        val movieIds = movieRail.map { it.id }.toSet()
        // Example: with 20 distinct movies and no series, the featured rail takes the first 14 and
        // this rail gets the remaining 6.
        val seriesRail = series.ifEmpty { movies }.filter { it.id !in movieIds }
            .ifEmpty { (movies + series).distinctBy { it.id }.filter { it.id !in movieIds } }
            .distinctBy { it.id }.take(18)
        gameMatches = emptyList()
        kidsRailItems = seriesRail
        // This is true only when neither movies nor series produced a title.
        featuredIsFallback = movieRail.isEmpty()
        featured = movieRail
        if (movieRail.isEmpty()) return
        // Best-effort backdrops; titles without one keep their current backdrop.
        viewModelScope.launch {
            // Backdrops are matched to titles by position, so the fetched list must follow
            // movieRail's order. A failed or null fetch leaves the rail as set above.
            val hd = runCatching { Backend.fetchBackdrops(deviceId, movieRail) }.getOrNull() ?: return@launch
            featured = movieRail.mapIndexed { i, it -> it.copy(backdrop = hd.getOrNull(i) ?: it.backdrop) }
        }
    }

    /**
     * Returns without changes when no repo is available.
     */
    private suspend fun loadFeaturedItems() {
        // Featured strip: the newest movies of the configured movies category, followed by the
        // newest series of the configured series category. Falls back to the latest movies only
        // if both gave nothing.
        val repo = repo ?: return
        // Order matters: up to 12 movies, then up to 10 series, so at most 22 items before
        // backdrops.
        val newFeatured = mutableListOf<FeaturedItem>()

        // Newest movies of moviesNewCategoryId, if configured. Any failure just skips it.
        config?.server?.moviesNewCategoryId?.let { catId ->
            runCatching { repo.movies(catId) }.getOrNull()?.take(12)?.forEach { movie ->
                newFeatured += FeaturedItem(
                    ContentKind.VOD, movie.id, cleanTitle(movie.name), movie.poster, null, plot = movie.plot
                )
            }
        }

        // Newest series of seriesNewCategoryId, if configured, appended after the movies.
        // Any failure just skips it.
        config?.server?.seriesNewCategoryId?.let { catId ->
            runCatching { repo.seriesList(catId) }.getOrNull()?.take(10)?.forEach { s ->
                newFeatured += FeaturedItem(
                    ContentKind.SERIES, s.id, cleanTitle(s.name), s.poster, null, plot = s.plot
                )
            }
        }

        // Whether both category lookups returned nothing, so the latest movies are used instead.
        val isLatestFallback = newFeatured.isEmpty()
        if (isLatestFallback) {
            // The fallback holds at most 14 movies, with no plot.
            runCatching { repo.latestMovies(14) }.getOrNull()?.forEach { c ->
                newFeatured += FeaturedItem(
                    ContentKind.VOD, c.id, cleanTitle(c.name), c.poster, null, plot = null
                )
            }
        }

        // If every source failed or returned nothing, the previous strip and its fallback flag are
        // left untouched rather than cleared.
        if (newFeatured.isEmpty()) return
        featuredIsFallback = isLatestFallback
        featured = newFeatured
        // Fetch backdrops for the strip; they come back aligned with the items by index, and a
        // missing entry keeps the item's current backdrop. On failure the strip stays as it is.
        viewModelScope.launch {
            val bd = runCatching { Backend.fetchBackdrops(deviceId, newFeatured) }.getOrNull() ?: return@launch
            // Backdrops are applied to this load's own item list by index.
            featured = newFeatured.mapIndexed { i, item ->
                item.copy(backdrop = bd.getOrNull(i) ?: item.backdrop)
            }
        }
    }

    private suspend fun loadTodayGames(allowAllChannels: Boolean) {
        val r = repo ?: return
        val cid = config?.server?.gamesCategoryId
        // Set only once; later config values do not replace it.
        if (gamesCatId == null) gamesCatId = cid

        var live = if (cid != null) runCatching { r.liveChannels(cid) }
            .getOrDefault(emptyList()) else emptyList()
        if (live.isNotEmpty()) games = live

        // Today's games are fetched for the games category first; if none come back
        // and allowAllChannels is set, the lookup is retried over all loaded channels.
        var today = if (live.isNotEmpty())
            runCatching { Backend.fetchTodayGames(deviceId, live) }.getOrNull() else null
        if (today?.games.isNullOrEmpty() && allowAllChannels) {
            val all = runCatching { r.liveChannels(null) }.getOrDefault(emptyList())
            if (all.isNotEmpty()) {
                val byAi = runCatching { Backend.fetchTodayGames(deviceId, all) }.getOrNull()
                // A failed fallback keeps the earlier result rather than clearing it.
                if (byAi != null) today = byAi
            }
        }

        today?.let { today ->
            // Each game row → its known live channels; rows with no known channel are skipped.
            val enrich = HashMap<String, GameEnrich>()
            val crests = HashMap<String, String>()
            val aiMatches = today.games.mapNotNull { tg ->
                val chans = tg.channelStreamIds.mapNotNull { r.liveChannelById(it) }
                if (chans.isEmpty()) null else {
                    val key = GamesParser.keyOf(tg.timeLabel, tg.teamA, tg.teamB, tg.women)
                    enrich[key] = GameEnrich(tg.crestA, tg.crestB, true, tg.league,
                        tg.status, tg.minute, tg.scoreA, tg.scoreB, 0)
                    // Crests are keyed by team name, so a later game for the same team overwrites
                    // the earlier crest; a game without a crest leaves the team's entry as it is.
                    tg.crestA?.let { crests[tg.teamA] = it }
                    tg.crestB?.let { crests[tg.teamB] = it }
                    GameMatch(key, tg.timeLabel, tg.startMinutes, tg.teamA, tg.teamB,
                        tg.women, chans)
                }
            }
            // Channels not matched to any game row are classified by GamesParser
            // and then enriched separately.
            val residue = if (live.isNotEmpty())
                // Residue comes only from the games-category channels, never from the all-channels
                // fallback.
                GamesParser.parse(live.filter { it.id !in today.matchedStreamIds })
            else emptyList()
            if (residue.isNotEmpty()) {
                runCatching { Backend.fetchGamesEnrich(deviceId, residue) }.getOrNull()?.let { e ->
                    enrich.putAll(e)
                    residue.forEach { it -> e[it.key]?.let { x -> x.crestA?.let { c -> crests[it.teamA] = c }; x.crestB?.let { c -> crests[it.teamB] = c } } }
                }
            }
            // distinctBy keeps the first entry per key, so a game row from today's list wins over
            // a residue entry with the same key. Sorting then orders by start minute.
            val merged = (aiMatches + residue).distinctBy { it.key }.sortedBy { it.startMinutes }
            // Only replace when games were found, so an empty result does not blank
            // the existing list.
            if (merged.isNotEmpty() || gameMatches.isEmpty() || live.isEmpty()) {
                // An empty list is still applied when nothing was shown before or the category
                // returned no channels.
                gameMatches = merged; gameEnrich = enrich; gameCrests = crests
            }
        }
    }

    private fun startGamesEnrichPolling() {
        // The flag is never reset, so at most one loop runs, and it lasts as long as
        // viewModelScope.
        if (gamesEnrichPolling) return
        gamesEnrichPolling = true
        viewModelScope.launch {
            var tick = 0
            while (true) {
                try {
                    // Tick starts at 0, so the first pass refreshes. With a non-empty list and 60
                    // s ticks, a refresh happens about every 5 minutes.
                    val catId = gamesCatId
                    // Refreshes the matches on every pass while the list is empty, otherwise one pass in 5
                    if (catId != null && (gameMatches.isEmpty() || tick % 5 == 0)) {
                        try {
                            repo?.refreshGames(catId)
                        } catch (_: Throwable) {
                        }
                    }
                    // Runs every tick, even when the refresh above threw.
                    loadTodayGames(gameMatches.isEmpty())
                } catch (_: Throwable) {
                }
                tick++
                // Poll more often when a match is in progress
                val live = gameEnrich.values.any { it.status == "in" }
                delay(if (live) 30_000 else 60_000)
            }
        }
    }

    private fun startReminderPolling() {
        if (reminderPolling) return
        reminderPolling = true
        viewModelScope.launch {
            while (true) {
                // Do not fire if a modal is already shown
                if (dueReminder == null) {
                    try {
                        val due = Backend.fetchDueReminders(deviceId)
                        // Checked again after the suspending fetch, since the modal may have been
                        // filled while it ran.
                        due.firstOrNull { it.id !in handledReminderIds }?.let { r ->
                            if (dueReminder == null) {
                                dueReminder = r
                            }
                        }
                    } catch (_: Throwable) {
                        // silent, polling will continue
                    }
                }
                delay(30_000)
            }
        }
    }

    /** Schedules a server-side reminder for the background notification. */
    fun scheduleReminder(channel: LiveChannel, program: EpgEntry) {
        viewModelScope.launch {
            try {
                Backend.addReminder(deviceId, Reminder(
                    id = "",
                    channelId = channel.id,
                    channelName = channel.name,
                    channelStreamUrl = channel.streamUrl,
                    channelLogo = channel.logo,
                    programTitle = program.title,
                    startTs = program.start,
                ))
            } catch (_: Throwable) {}
        }
    }

    /** The user presses OK on the modal: closes the modal and opens the stream. */
    fun watchDueReminder() {
        val r = dueReminder ?: return
        // Recorded before the server delete so that, if the delete fails or a poll returns this
        // reminder first, the modal is not shown twice.
        handledReminderIds += r.id
        pendingPlayChannel = LiveChannel(
            r.channelId,
            r.channelName ?: "",
            r.channelLogo,
            null,
            r.channelStreamUrl ?: "",
            null,
            null,
        )
        // Cleared here so a later poll can show another pending reminder.
        dueReminder = null
        viewModelScope.launch {
            try { Backend.deleteReminder(deviceId, r.id) } catch (_: Throwable) {}
        }
    }

    /**
     * The id is recorded before the delete. A failed delete is swallowed but still keeps this
     * reminder from coming back.
     */
    fun dismissDueReminder() { val r = dueReminder ?: return; dueReminder = null;  handledReminderIds.add(r.id); viewModelScope.launch { runCatching { Backend.deleteReminder(deviceId, r.id) } } }

    fun consumePendingPlay() {
        pendingPlayChannel = null;
    }

    fun refreshLibrary() {
        // The fetches run one after another in a single coroutine, each waiting for the previous
        // one.
        viewModelScope.launch {
            favorites = Backend.fetchFavorites(deviceId)
            continueItems = Backend.fetchContinue(deviceId)
            refreshParentalCats()
            watched = Backend.fetchWatched(deviceId)
            recentChannels = Backend.fetchRecent(deviceId)
        }
    }

    fun isFav(kind: FavoriteKind, itemId: String) =
        favorites.any { it.kind == kind && it.itemId == itemId }

    fun toggleFav(fav: Favorite) {
        // Local state flips first; toggleFavWork gets the old state, so a favourite is removed
        // and a new one added on the backend.
        val was = isFav(fav.kind, fav.itemId)
        favorites = if (was) favorites.filterNot { it.kind == fav.kind && it.itemId == fav.itemId }
                    else favorites + fav
        viewModelScope.launch { toggleFavWork(was, fav) }
    }

    fun saveContinue(item: ContinueItem) {
        // Keeps at most one entry per kind, itemId and episodeId. The newest entry goes to the end
        // of the list.
        continueItems = continueItems
            .filterNot { it.kind == item.kind && it.itemId == item.itemId && it.episodeId == item.episodeId } + item
        viewModelScope.launch { Backend.saveContinue(deviceId, item) }
    }

    // Marks as watched and removes the item from "Continue watching"
    fun markWatched(kind: String, itemId: String, episodeId: String?) {
        watched = watched + wkey(kind, itemId, episodeId)
        // episodeId is compared exactly, so a null only removes entries that also have no episode.
        continueItems = continueItems.filterNot { it.kind == kind && it.itemId == itemId && it.episodeId == episodeId }
        viewModelScope.launch { Backend.addWatched(deviceId, kind, itemId, episodeId ?: "") }
    }

    fun setSearchQuery(q: String) {
        pendingSearchQuery = q; searchSeq++;
    }

    fun consumeSearchQuery(): String? {
        val q = pendingSearchQuery; pendingSearchQuery = null; return q
    }

    // Request to open the category `name` among those of kind `kind`.
    fun requestCategory(name: String, kind: ContentKind) {
        pendingCategoryName = name; pendingCategoryKind = kind; categorySeq++
    }

    // Finds the category of kind `kind` matching the requested name:
    // first equal, then starting with the name, then containing all the words, then containing the name.
    fun resolveCategoryId(kind: ContentKind, all: List<Category>): String? {
        // A pending request only resolves for its own kind, so a screen of another kind gets null
        // and leaves it pending.
        if (pendingCategoryKind != kind) return null
        val name = pendingCategoryName ?: return null
        val wanted = norm(name).takeIf { it.isNotBlank() } ?: return null
        val exact = all.firstOrNull { norm(it.name) == wanted }
        val starts = all.firstOrNull { norm(it.name).startsWith(wanted) }
        val contains = all.firstOrNull { norm(it.name).contains(wanted) }
        // Words shorter than 2 characters are dropped. If every word is that short, the all-words
        // tier can never match.
        val words = wanted.split(" ").filter { it.length >= 2 }
        val allWords = all.firstOrNull { cat -> val n = norm(cat.name); words.isNotEmpty() && words.all { n.contains(it) } }
        // Match precedence is exact name, then prefix, then every word present, then plain
        // substring. The first category in list order wins within each tier.
        return (exact ?: starts ?: allWords ?: contains)?.id
    }

    fun clearPendingCategory() {
        pendingCategoryName = null; pendingCategoryKind = null;
    }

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
        viewModelScope.launch { reportDiag(id, d) }
    }
}
