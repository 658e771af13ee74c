package com.valnotor.iptvtv.ui

import android.content.Context
import com.valnotor.iptvtv.data.Activation
import com.valnotor.iptvtv.data.ActivationConfig
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.AuthOutcome
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.DeviceIdentity

// Corpo SUSPENSO do submitActivation(): autentica, ativa a licença no painel,
// grava a conta (ou cadastra a lista de cliente) e inicia a sessão.
internal suspend fun AppState.submitActivationWork(
    mode: String,
    code: String,
    dnsInput: String,
    user: String,
    pass: String,
    ctx: Context,
    identity: DeviceIdentity,
) {
    val outcome = Activation.authenticate(mode, code, dnsInput, user, pass)
    when (outcome) {
        AuthOutcome.InvalidCode -> {
            activationUi = ActivationUi.Error(strings.errInvalidCode); return
        }
        AuthOutcome.WrongLogin -> {
            activationUi = ActivationUi.Error(strings.errWrongLogin); return
        }
        AuthOutcome.ServerDown -> {
            activationUi = ActivationUi.Error(strings.errServerDown); return
        }
        is AuthOutcome.Ok -> Unit
    }
    // The other branches all return, so this cast always succeeds and gives typed access to the Ok
    // fields.
    outcome as AuthOutcome.Ok
    val host     = outcome.dns
    val resolved = outcome.dnsList
    val meta     = outcome.meta

    // Ativa a licença no painel; o código só é enviado no modo "code".
    // Uma falha resulta em licença nula.
    val service = if (mode == "code") code else null
    // Any exception from the panel becomes a null license, and activation carries on without one.
    val lic = runCatching {
        Backend.licenseActivate(identity, mode, if (mode == "code") code else null, host, user)
    }.getOrNull()
    this.license = lic
    // A blocked license stops here, before the server code is stored or any list is saved.
    if (lic?.state == "blocked") {
        activationUi = ActivationUi.Idle
        phase = Phase.LICENSE_BLOCKED
        return
    }
    this.serverCode = service

    // Modo lista de CLIENTE: só cadastra e ativa essa lista no painel, sem gravar
    // conta local, e recarrega tudo.
    if (addingAccount && addMode == "client") {
        // A blank or missing metadata name falls back to the username.
        val label = meta?.name?.takeIf { it.isNotBlank() } ?: user
        val lid = runCatching {
            Backend.clientAddList(deviceId, label, "xtream", host, user, pass,
                null, if (mode == "code") code else null)
        }.getOrNull()
        // Null here means the add call threw or returned no id.
        if (lid == null) {
            activationUi = ActivationUi.Error(strings.errCantSaveList); return
        }
        // An activation failure is ignored; the list stays added and loading proceeds.
        runCatching { Backend.clientActivateList(deviceId, lid) }
        addingAccount = false
        activationUi = ActivationUi.Idle
        phase = Phase.LOADING
        loadEverything()
        return
    }

    // Grava a conta localmente; falha quando o limite de listas foi atingido.
    val added = AppPrefs.addAccount(ctx, ActivationConfig(
        mode, if (mode == "code") code else null, resolved, host, user, pass, meta))
    // The error message reports the MAX_ACCOUNTS limit.
    if (added == null) {
        activationUi = ActivationUi.Error(strings.errListLimit(AppPrefs.MAX_ACCOUNTS)); return
    }
    refreshAccounts()
    addingAccount = false
    // Reflete a conta adicionada no painel (best-effort).
    runCatching { Backend.pushSelfConfig(deviceId, host, user, pass,
        if (mode == "code") code else null) }

    // Inicia a sessão com a configuração ativada.
    activationUi = ActivationUi.Idle
    bootWithConfig(makeConfig(user, pass, host, meta))
}
