package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import com.valnotor.iptvtv.data.IptvConfig
import com.valnotor.iptvtv.data.NetDiagnosis
import com.valnotor.iptvtv.data.NetDiagnostic

/**
 * Runs the network diagnosis against the given server, stores the result,
 * reports it to the app state and clears the running flag.
 */
internal suspend fun runSettingsScreenDiagnosis(
    url: String,
    config: IptvConfig?,
    diag: MutableState<NetDiagnosis?>,
    app: AppState,
    diagRunning: MutableState<Boolean>
) {
    val d = NetDiagnostic.diagnose(url, config?.username, config?.password)
    // A null result is stored as well, replacing any earlier result; only non-null results reach
    // the app state.
    diag.value = d
    if (d != null) app.reportDiag(d)
    // Cleared after a null result too, so a diagnosis that gives no answer still ends the running
    // state.
    diagRunning.value = false
}
