package com.valnotor.iptvtv.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.valnotor.iptvtv.data.Account
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Billing
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ClientListItem
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.FeaturedItem
import com.valnotor.iptvtv.data.IptvConfig
import com.valnotor.iptvtv.data.LicenseStatus
import com.valnotor.iptvtv.data.ListEntry
import com.valnotor.iptvtv.data.Profile

class AppState : ViewModel() {
    private var appContext: Context? = null
    private var gamesCatId: String? = null
    private var gamesEnrichPolling = false
    private var hbStarted = false
    var identity: DeviceIdentity? = null
        private set
    private var keyInjector: ((String) -> Unit)? = null
    private var keyPolling = false
    private var lastLiveChannelId: String? = null
    // Kiosk: conta gerida pelo servidor.
    private var managedMode = false
    private var newsPolling = false
    private var pairingPolling = false
    internal var pendingBootConfig: IptvConfig? = null
    private var pendingFocusId: String? = null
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
     * Stays "unknown" until set from inside this class.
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
    var pairedPhones by mutableStateOf<List<PairedPhone>>(emptyList())
        private set
    var settingsSectionRequest by mutableStateOf<String?>(null)
        private set
    var loadingStage by mutableStateOf("Preparando\u2026")
        private set
    var loadingCount by mutableStateOf(0)
        private set
    var loadingUnit by mutableStateOf("FILMES")
        private set
    var config by mutableStateOf<IptvConfig?>(null)
        private set
    var repo by mutableStateOf<CatalogRepo?>(null)
        private set
    var favorites by mutableStateOf<List<Channel>>(emptyList())
        private set
    var continueItems by mutableStateOf<List<ContinueItem>>(emptyList())
        private set
    var recentChannels by mutableStateOf<List<Channel>>(emptyList())
        private set
    var games by mutableStateOf<List<Channel>>(emptyList())
        private set
    var gameCrests by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var gameEnrich by mutableStateOf<Map<String, GameEnrich>>(emptyMap())
        private set
    var gameMatches by mutableStateOf<List<GameMatch>>(emptyList())
        private set
    var featured by mutableStateOf<List<FeaturedItem>>(emptyList())
        private set
    var featuredIsFallback by mutableStateOf(false)
        private set
    var pendingGameChannel by mutableStateOf<Channel?>(null)
        private set
    var pendingDeepLink by mutableStateOf<String?>(null)
        private set
    var dueReminder by mutableStateOf<Reminder?>(null)
        private set
    var pendingPlayChannel by mutableStateOf<Channel?>(null)
        private set

    private val handledReminderIds = HashSet<String>()
    // Cache: último grupo do utilizador por tipo.
    private val lastCategory = HashMap<ContentKind, String>()
    // Já assistidos.
    var watched by mutableStateOf<Set<String>>(emptySet())
        private set
    // Categorias desbloqueadas na sessão.
    var unlockedCats by mutableStateOf<Set<String>>(emptySet())
        private set
    var clientAdultLive by mutableStateOf<Set<String>>(emptySet())
        private set
    var clientAdultVod by mutableStateOf<Set<String>>(emptySet())
        private set
    var weather by mutableStateOf<WeatherInfo?>(null)
        private set
    var newsProfile by mutableStateOf<NewsProfile?>(null)
        private set
    private var lastNewsTopic = "all"
    // Reload do app em curso.
    var reloading by mutableStateOf(false)
        private set
    var updateInfo by mutableStateOf<UpdateInfo?>(null)
        private set
    var updateProgress by mutableStateOf<Float?>(null)
        private set
    // Trechos entre parênteses ou colchetes.
    private val PARENS = Regex("[\\(\\[][^)\\]]*[\\)\\]]")
    var pendingSearchQuery by mutableStateOf<String?>(null)
        private set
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
}
