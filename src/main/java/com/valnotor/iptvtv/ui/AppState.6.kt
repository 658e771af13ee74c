package com.valnotor.iptvtv.ui

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.AppVersion
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.LiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState : ViewModel() {
    private val updateInfoState = mutableStateOf<AppVersion?>(null)
    private val updateProgressState = mutableStateOf<Int?>(null) // null idle, -1 indeterminate, 0..100
    private var appVersion: String = "1.0"
    private var updateChecked = false

    // ── Internals ─────────────────────────────────────────────────────────────

    private var appContext: Context? = null
    var identity: DeviceIdentity? = null
        private set
    var serverCode: String? = null
        private set

    private var managedMode: Boolean = false

    private var hbStarted = false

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
                when (mode) {
                    "code" -> {
                        // In code mode the DNS field is not checked and is passed on even when
                        // blank.
                        TiviMatePortalApi.redeemActivationCode(dnsInput, code, identityNow, user, pass, ctx, com.valnotor.iptvtv.data.DeviceDetector.snapshot(ctx))
                        // The code is stored only if the redeem call returned without throwing.
                        serverCode = code
                        AppPrefs.saveServerCode(ctx, code)
                    }
                    else -> {
                        // Every mode other than "code", including unknown ones, takes the
                        // credential path.
                        val cfg = TiviMatePortalApi.verifyXtreamCredentials(dnsInput, user, pass)
                        if (cfg == null) {
                            activationUi = ActivationUi.Error("Bad credentials")
                            return@launch
                        }
                        val name = (cfg.allProfiles.getOrNull(cfg.currentIndex)?.name?.ifBlank { null }
                            ?: cfg.serverUrl).ifBlank { "My Account" }
                        addAccountFromConfig(
                            ctx, ConfigStore.Account(
                                id = "custom_" + System.currentTimeMillis(),
                                name = name,
                                config = cfg,
                                customDns = true,
                            )
                        )
                    }
                }
            }.onFailure {
                // A failure with no message shows an empty error.
                activationUi = ActivationUi.Error(it.message ?: "")
            }
        }
    }

    // ── App update check / install ────────────────────────────────────────────

    private fun setUpdateInfo(info: AppVersion?) {
        updateInfoState.value = info
    }
    val updateInfo: AppVersion? get() = updateInfoState.value
    private fun setUpdateProgress(v: Int?) {
        updateProgressState.value = v
    }
    val updateProgress: Int? get() = updateProgressState.value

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
            if (latest.versionCode > localCode) setUpdateInfo(latest)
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
        setUpdateProgress(-1)
        viewModelScope.launch {
            runCatching {
                // Any negative progress from the download shows as indeterminate (-1).
                val file = Backend.downloadUpdateApk(ctx, info) { setUpdateProgress(if (it < 0) -1 else it) }
                // Progress is cleared before installing. If no file comes back, nothing is
                // installed and no error is reported.
                setUpdateProgress(null)
                if (file != null) Backend.installApk(ctx, file)
            }.onFailure {
                setUpdateProgress(null)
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
        val fromAdmin = if (managedMode) config?.serverUrl else serverCode ?: config?.serverUrl
        viewModelScope.launch {
            runCatching {
                Backend.quality(
                    idNow, channel?.name, channel?.categoryName, event,
                    nodeIp, network, fromAdmin, appVersion,
                    metrics?.startupMs, if ((metrics?.bitrate ?: 0) > 0) metrics?.bitrate else null,
                    metrics?.outputKbps, metrics?.bufferedMs,
                    metrics?.droppedFrames, metrics?.videoWidth, metrics?.videoHeight,
                    metrics?.videoCodec, metrics?.audioCodec,
                    metrics?.protocol?.label, metrics?.host,
                )
            }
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
}
