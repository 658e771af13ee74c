package com.valnotor.iptvtv.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.WeatherNow
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Estado global do app.
 */
class AppState : ViewModel() {
    private var started = false

    var deviceId: String = "unknown"
        private set
    var identity: DeviceIdentity? = null
        private set
    private var managedMode = false
    var appVersion: String = "1.0"
        private set

    // --- Estado observável ---
    var watched by mutableStateOf<Set<String>>(emptySet())
        internal set
    var unlockedCats by mutableStateOf<Set<String>>(emptySet())
        private set
    var clientAdultLive by mutableStateOf<Set<String>>(emptySet())
        private set
    var clientAdultVod by mutableStateOf<Set<String>>(emptySet())
        private set
    var weather by mutableStateOf<WeatherNow?>(null)
        private set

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
            runCatching { Backend.setParentalCat(deviceId, kind, catId, block) }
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
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsPending: String? = null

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

    private var appContext: Context? = null

    // --- Pareamento pelo painel web enquanto o app está aberto: poll de 25s, só se já está READY.
    private var pairingPolling = false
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

}
