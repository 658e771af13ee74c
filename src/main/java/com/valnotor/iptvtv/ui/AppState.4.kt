package com.valnotor.iptvtv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.NewsProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState : ViewModel() {

    private var keyInjector: ((String) -> Unit)? = null
    private var keyPolling = false
    private var newsPolling = false
    private var voicePolling = false

    var deviceId: String = "unknown"
        private set

    // News profile for this device, fetched from the backend.
    var newsProfile: NewsProfile? by mutableStateOf(null)
        private set

    var lastNewsTopic: String = ""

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
}
