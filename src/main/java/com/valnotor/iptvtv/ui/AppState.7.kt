package com.valnotor.iptvtv.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.Billing
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.LicenseOutcome
import com.valnotor.iptvtv.data.checkLicense
import kotlinx.coroutines.launch

class AppState : ViewModel() {

    var addMode: String? = null; private set

    var identity: DeviceIdentity? = null
    var deviceId: String = "unknown"

    private var appContext: Context? = null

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
            when (checkLicense(id)) {
                is LicenseOutcome.Allowed -> {
                    if (config == null) reloadActive()
                }
                is LicenseOutcome.Blocked -> {
                    // rejected: nothing to reload
                }
                is LicenseOutcome.Unreachable -> {
                    if (config == null) reloadActive()
                }
            }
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

}
