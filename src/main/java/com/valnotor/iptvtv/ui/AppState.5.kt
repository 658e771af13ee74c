package com.valnotor.iptvtv.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.ActivationConfig
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.IptvConfig
import com.valnotor.iptvtv.data.ServerMeta
import com.valnotor.iptvtv.data.XtreamClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppState : ViewModel() {
    private var appContext: Context? = null

    private var managedMode = false
    private var identity: DeviceIdentity? = null

    var serverCode: String? = null
        private set
    private var deviceId: String = "unknown"
    var reloading by mutableStateOf(false)
        private set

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

        // ─ Wybór aktywnego konta (Multi-Account) ─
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
        // Wysłanie działającego DNS-a na serwer.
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

    /** Zwraca konfigurację z pierwszym działającym adresem DNS albo null.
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
        // Zapamiętanie działającego DNS-a jako aktywnego.
        appContext?.let { AppPrefs.saveActivation(it, saved.copy(dnsActive = working)) }

        val code = saved.code
        if (code == null) {
            return makeConfig(saved.username, saved.password, working, saved.server)
        }
        // ── Odczyt metadanych do panelu ──
        // Metadane serwera dla kodu, z limitem czasu 2,5 s.
        val meta = withTimeoutOrNull(2500) { Backend.resolveSelfServiceConfigMeta(code) }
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
            url = null,
            server = server,
            parentalPin = appContext?.let { AppPrefs.parentalPin(it) } ?: "0000",
            enabled = true
        )
    }

}
