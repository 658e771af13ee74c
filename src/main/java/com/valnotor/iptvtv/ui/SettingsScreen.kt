/*
 * Renders the settings screen as a fixed-width rail of SettingsSection rows beside a scrollable
 * panel for the chosen section, with modal overlays drawn on top in the same Box. Each overlay's
 * visibility lives in a MutableState holder created in SettingsScreen and handed to the panel
 * composables. The panels set these holders, and SettingsScreen draws the matching dialog after
 * the main Row, so dialogs cover the content. Data is read from AppState (licence, profiles,
 * lists, repo, pairings), and every action goes back through AppState methods. Small helpers at
 * the end format dates from ISO strings, epoch milliseconds and epoch seconds.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ListEntry
import com.valnotor.iptvtv.data.NetDiagnosis
import com.valnotor.iptvtv.data.NetVerdict
import com.valnotor.iptvtv.data.PairingInfo
import com.valnotor.iptvtv.data.PrivateDns
import com.valnotor.iptvtv.data.Profile
import com.valnotor.iptvtv.data.XtreamAccount
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Colour for OK or active states; RED below marks blocked, expired, banned and failed states.
 */
private val GREEN = Color(0xFF6FDD8B)
private val RED = Color(0xFFFF5E5E)
/** Saved lists per device (AppState.listFull). */
private const val LIST_LIMIT = 5

/**
 * Settings: a rail of [SettingsSection]s (focus or OK picks one) and the chosen section's panel:
 * the app and its licence, profiles, the IPTV lists / account / connection, the parental PIN and
 * blocked categories, and the phones paired for voice control.
 */
@Composable
fun SettingsScreen(app: AppState, onBack: () -> Unit) {
    val s = LocalStrings.current
    // Starts on MYAPP. Both focusing and clicking a rail row set it, so moving the D-pad along the
    // rail switches panels without pressing OK.
    var section by remember { mutableStateOf(SettingsSection.MYAPP) }
    val railReq = remember { FocusRequester() }
    // Overlay state is hoisted here so that the panels, which only set these holders, and the Box
    // below, which draws the dialogs, share one copy.
    val updateError = remember { mutableStateOf<String?>(null) }
    val showLegal = remember { mutableStateOf(false) }
    val showLogout = remember { mutableStateOf(false) }
    // Holds the profile id that app.pickProfile receives once the PIN modal succeeds; a non-null
    // value is what shows that modal.
    val profSwitchPin = remember { mutableStateOf<String?>(null) }
    // The profile handed to ProfileEditor; when it is null the editor gets a blank Profile("", "",
    // null, false) instead.
    val profTarget = remember { mutableStateOf<Profile?>(null) }
    val profEditing = remember { mutableStateOf(false) }
    val removeList = remember { mutableStateOf<ListEntry?>(null) }
    val changingPin = remember { mutableStateOf(false) }
    // Drives the "PIN changed" message in the security panel; it is cleared each time a new change
    // starts, so it reflects only the latest attempt.
    val pinChanged = remember { mutableStateOf(false) }
    val showBlocked = remember { mutableStateOf(false) }
    val showPairing = remember { mutableStateOf(false) }

    BackHandler { onBack() }
    // Consumes a section request set elsewhere on AppState by matching it case-insensitively
    // against the enum names, for example "voice" selects VOICE. An unknown name leaves the
    // section unchanged. The request is then nulled, so it applies only once.
    LaunchedEffect(app.settingsSectionRequest) {
        app.settingsSectionRequest?.let { r ->
            SettingsSection.entries.firstOrNull { it.name.equals(r, ignoreCase = true) }?.let { section = it }
            app.settingsSectionRequest = null
        }
        // railReq is attached only to the active section's row, so the first focus lands on the
        // current section rather than on the top row.
        requestFirstFocus(railReq)
    }

    Box(Modifier.fillMaxSize().background(T.bg0)) {
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.width(260.dp).fillMaxHeight().background(T.panel).padding(vertical = 24.dp, horizontal = 10.dp)) {
                Text(s.settingsTitle, color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp, bottom = 16.dp))
                // Only the row that matches section carries railReq, so the requester moves
                // whenever the section changes and is never attached to two nodes at once.
                SettingsSection.entries.forEach { sec ->
                    SideRow(
                        name = sec.icon + "  " + sectionLabel(s, sec),
                        subtitle = null,
                        active = sec == section,
                        modifier = if (sec == section) Modifier.focusRequester(railReq) else Modifier,
                        onFocused = { section = sec },
                        onClick = { section = sec },
                    )
                }
            }
            // Takes the width left after the 260dp rail and scrolls vertically, because some
            // panels are taller than the screen.
            Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 12.dp)) {
                when (section) {
                    SettingsSection.MYAPP -> MyAppPanel(app, updateError, showLegal, showLogout)
                    SettingsSection.PROFILES -> {
                        PanelTitle(s.pProfileInUse)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows the active profile's name, or a dash when there is none,
                            // followed by the kids or standard label.
                            Text((app.activeProfile?.name ?: s.emptyDash) + "  ·  " +
                                (if (app.activeProfileIsKids) s.kidsProfile else s.standardProfile),
                                color = T.white, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            FocusButton(s.bSwitchProfile, onClick = { app.openProfilePicker() })
                        }
                        PanelTitle(s.pProfiles)
                        ProfilesPanelContent(s, app, profSwitchPin, profTarget, profEditing)
                    }
                    SettingsSection.IPTV -> IptvPanel(app, removeList)
                    SettingsSection.SECURITY -> {
                        PanelTitle(s.pSecurity)
                        Hint(s.securityHint)
                        // The PIN is always shown masked; its digits are never put on screen.
                        InfoRow(s.iParentalPin) { SettingsInfoMasked() }
                        if (pinChanged.value) Text(s.pinChangedMsg, color = GREEN, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // Clears the previous success message before opening the change flow.
                        FocusButton(s.bChangePin, onClick = { pinChanged.value = false; changingPin.value = true })
                        PanelTitle(s.pParental)
                        Hint(s.parentalPanelHint)
                        FocusButton(s.bManageBlocked, onClick = { showBlocked.value = true })
                    }
                    SettingsSection.VOICE -> VoicePanel(app, showPairing)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        // Drawn after the Row so that it sits above the panels.
        MobileBackButton(onBack)

        // Closing an overlay first hands the focus to the section's rail row: focus dropped with the
        // overlay would land on the first row and switch the section.
        fun close(hide: () -> Unit) { runCatching { railReq.requestFocus() }; hide() }
        // The dialogs below are placed after the content in the Box, so they cover it, and their
        // order decides which one sits on top.
        if (showLegal.value) DisclaimerDialog(onClose = { close { showLegal.value = false } })
        if (showLogout.value) {
            // Confirming hides the dialog and calls app.logout() directly; only cancelling goes
            // through close() and refocuses the rail.
            ConfirmDialog(s.logoutTitle, s.logoutMsg, s.bLogout, onConfirm = { showLogout.value = false; app.logout() },
                onCancel = { close { showLogout.value = false } })
        }
        // removeList serves as both the visibility flag and the entry to remove. The entry e is
        // captured before the state is cleared, so app.removeEntry still gets its id.
        removeList.value?.let { e ->
            ConfirmDialog(s.removeListTitle, s.listWillBeRemoved(e.label), s.remove,
                onConfirm = { close { removeList.value = null }; app.removeEntry(e.id) }, onCancel = { close { removeList.value = null } })
        }
        // On success the modal closes first, then the captured id is passed to app.pickProfile.
        profSwitchPin.value?.let { id ->
            PinModal(expected = app.parentalPin, title = s.exitKidsTitle,
                onSuccess = { close { profSwitchPin.value = null }; app.pickProfile(id) }, onDismiss = { close { profSwitchPin.value = null } })
        }
        // The editor's callback is its close path, which hands focus back to the rail row.
        if (profEditing.value) ProfileEditor(app, profTarget.value ?: Profile("", "", null, false)) { close { profEditing.value = false } }
        // ChangePinModal reports whether the PIN was saved. The flag is stored after the modal
        // closes, so the security panel shows the message.
        if (changingPin.value) ChangePinModal(app, onDone = { changed -> close { changingPin.value = false }; pinChanged.value = changed })
        if (showBlocked.value) BlockedCategories(app) { close { showBlocked.value = false } }
        if (showPairing.value) PairingDialog(app) { close { showPairing.value = false } }
    }
}

/** A label on the left and its value ([content], one of the *InfoRow / SettingsInfo* slots) on the right. */
@Composable
internal fun InfoRow(label: String, content: @Composable RowScope.() -> Unit) {
    // The label column has a fixed 170dp width, so values on consecutive rows line up in one
    // column.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = T.txtMut, fontSize = 13.sp, modifier = Modifier.width(170.dp))
        content()
    }
}

/** The version row's value: the app's name and version. */
@Composable
internal fun RowScope.SettingsVersionInfo(app: AppState) {
    AppVersionInfoRow(app)
}

@Composable
private fun ColumnScope.MyAppPanel(
    app: AppState,
    updateError: MutableState<String?>,
    showLegal: MutableState<Boolean>,
    showLogout: MutableState<Boolean>,
) {
    val s = LocalStrings.current
    val lic = app.license
    PanelTitle(s.pMyApp)
    InfoRow(s.iDevice) { SettingsInfoValue() }
    // True for managed devices or when the config names a server. It is the fallback shown in the
    // plan and expiry rows when no licence case matches.
    val partner = app.isManaged || app.config?.server != null
    InfoRow(s.iPlan) {
        // The order decides the label. A managed device shows planManaged even with a lifetime
        // licence, and plan checks come before state, so an annual plan whose state is "trial"
        // shows planAnnual.
        PlanoInfoRow(when {
            app.isManaged -> s.planManaged
            lic?.plan == "lifetime" -> s.planLifetime
            lic?.plan == "annual" -> s.planAnnual
            lic?.state == "trial" -> s.planTrial
            partner -> s.planServer
            else -> s.emptyDash
        })
    }
    InfoRow(s.iStatus) {
        // Any state other than blocked, expired or trial, including a null licence, shows green
        // "active". Trial adds a days-left suffix only when trialDaysLeft is non-null.
        when (lic?.state) {
            "blocked" -> ColoredStatusInfoRow(RED, s.blockedM)
            "expired" -> ColoredStatusInfoRow(RED, s.expiredM)
            "trial" -> ColoredStatusInfoRow(T.orange, s.activeTrial + (lic.trialDaysLeft?.let { s.daysLeftSuffix(it) } ?: ""))
            else -> ColoredStatusInfoRow(GREEN, s.active)
        }
    }
    InfoRow(s.iExpiry) {
        // Lifetime wins over a stored date. Otherwise expiresAt is reformatted by isoDay, and
        // partner devices without a date show the server expiry text.
        VencimentoInfoRow(when {
            lic?.plan == "lifetime" -> s.expiryLifetime
            lic?.expiresAt != null -> isoDay(lic.expiresAt)
            partner -> s.expiryServer
            else -> s.emptyDash
        })
    }
    PanelTitle(s.pApplication)
    SettingsPanelContent(s, app, updateError, showLegal, showLogout)
    // The client page and device code appear only on non-managed devices; a null device code shows
    // the "generating" text.
    if (!app.isManaged) {
        PanelTitle(s.pClientPage)
        Text(s.enterAtPrefix + CLIENT_LIST_PAGE_URL, color = T.txt, fontSize = 14.sp)
        InfoRow(s.deviceCodeColon) { Value(app.deviceCode ?: s.generatingLow) }
    }
    PanelTitle(s.pLanguage)
    Hint(s.language + " — " + s.languageDesc)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // One button per language; the current one is prefixed with a check mark and a click
        // switches the UI language.
        Lang.all.forEach { l ->
            FocusButton((if (l.code == app.language) "✓ " else "") + l.label, onClick = { app.setUiLanguage(l.code) })
        }
    }
}

@Composable
private fun ColumnScope.IptvPanel(app: AppState, removeList: MutableState<ListEntry?>) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list manager appears only when multiListMode is not "none". refreshLists runs each time
    // this block enters composition, for example each time the IPTV section is selected.
    if (app.multiListMode != "none") {
        LaunchedEffect(Unit) { app.refreshLists() }
        PanelTitle(s.pMyLists)
        Hint(s.listsHintN(LIST_LIMIT))
        val entries = app.listEntries
        if (entries.isEmpty()) Text(s.noListsYet, color = T.txtMut, fontSize = 13.sp)
        entries.forEach { e ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(e.label, color = T.white, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // listOfNotNull drops a missing subtitle, so an active entry without one shows
                    // only inUseNow, in green.
                    Text(listOfNotNull(e.subtitle, if (e.active) s.inUseNow else s.tapActivate).joinToString("  ·  "),
                        color = if (e.active) GREEN else T.txtMut, fontSize = 11.sp, maxLines = 1)
                }
                // Only inactive entries offer Activate.
                if (!e.active) {
                    FocusButton(s.bActivate, onClick = { app.activateEntry(e.id) })
                    Spacer(Modifier.width(8.dp))
                }
                // Removal is not immediate: setting removeList opens the confirm dialog in
                // SettingsScreen.
                FocusButton(s.remove, onClick = { removeList.value = e })
            }
        }
        Spacer(Modifier.height(8.dp))
        // Once app.listFull is true the add button is replaced by the limit message.
        if (app.listFull) Text(s.listLimitN(LIST_LIMIT), color = T.orange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        else FocusButton(s.bAddList, onClick = { app.beginAddList() })
    }

    PanelTitle(s.pProviderAccount)
    val repo = app.repo
    // Both states are keyed on repo, so a new repo resets them and the panel shows "querying"
    // again until the new fetch finishes.
    var account by remember(repo) { mutableStateOf<XtreamAccount?>(null) }
    var queried by remember(repo) { mutableStateOf(false) }
    LaunchedEffect(repo) {
        // A null repo or any exception from accountInfo yields null, which is shown as a failed
        // query; queried becomes true either way.
        account = runCatching { repo?.accountInfo() }.getOrNull()
        queried = true
    }
    val a = account
    when {
        !queried -> Text(s.accountQuerying, color = T.txtMut, fontSize = 13.sp)
        a == null -> Text(s.accountQueryFailed, color = T.txtMut, fontSize = 13.sp)
        else -> {
            InfoRow(s.iStatus) {
                // The status is lowercased before matching, so "Active" matches too. Unknown
                // values are shown as given, and null is shown as a dash.
                when (a.status?.lowercase()) {
                    "active" -> ColoredStatusInfoRow(GREEN, s.stActive)
                    "expired" -> ColoredStatusInfoRow(RED, s.stExpired)
                    "banned" -> ColoredStatusInfoRow(RED, s.stBanned)
                    "disabled" -> ColoredStatusInfoRow(T.txtMut, s.stDisabled)
                    else -> ColoredStatusInfoRow(T.txtMut, a.status ?: s.emptyDash)
                }
            }
            // expDate is in epoch seconds; accountExpiry converts it and appends how far off it
            // is.
            InfoRow(s.iExpiry) { VencimentoInfoRow(accountExpiry(s, a.expDate)) }
            InfoRow(s.iConnections) {
                // A null active count reads as 0, and a missing or non-positive maximum reads as
                // unlimited. For example, 2 active with a max of 0 shows "2 / " plus the unlimited
                // label.
                Value("${a.activeCons ?: 0} / " + (a.maxConnections?.takeIf { it > 0 }?.toString() ?: s.unlimited))
            }
            // createdAt is in seconds and is multiplied by 1000 for day(), which takes
            // milliseconds.
            a.createdAt?.let { InfoRow(s.iClientSince) { Value(day(it * 1000)) } }
        }
    }

    PanelTitle(s.pConnection)
    val config = app.config
    InfoRow(s.iConnType) { Value(if (app.isManaged) s.managedXtream else s.dnsDirect) }
    // Falls back from the config's name to the active server code, then to a dash.
    InfoRow(s.iServer) { Value(config?.name ?: app.activeServerCode ?: s.emptyDash) }
    InfoRow(s.iAddress) { SettingsScreenServerUrlRow(config) }
    InfoRow(s.iUser) { SettingsScreenUsernameRow(config) }
    InfoRow(s.passwordField) { SettingsInfoMasked() }
    Spacer(Modifier.height(8.dp))
    // diagRan keeps the result hidden until the first test has been started.
    val diag = remember { mutableStateOf<NetDiagnosis?>(null) }
    val diagRunning = remember { mutableStateOf(false) }
    var diagRan by remember { mutableStateOf(false) }
    // Clicks are ignored while a test is running or when the config has no serverUrl. The button
    // label switches to "diagnosing" during a run.
    FocusButton(if (diagRunning.value) s.diagnosing else s.testConnection, onClick = {
        val url = config?.serverUrl
        if (!diagRunning.value && url != null) {
            diagRunning.value = true
            diagRan = true
            // The launched call gets diag and diagRunning to fill in. The scope comes from
            // rememberCoroutineScope, so the job is cancelled when this panel leaves composition.
            scope.launch { runSettingsScreenDiagnosis(url, config, diag, app, diagRunning) }
        }
    })
    // The verdict is shown only after a run has finished; a null diagnosis counts as UNKNOWN, in
    // orange.
    if (diagRan && !diagRunning.value) {
        val v = diag.value?.verdict ?: NetVerdict.UNKNOWN
        Text(diagText(s, v), color = if (v == NetVerdict.OK) GREEN else T.orange, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        // When the verdict blames the operator's DNS, the panel offers a button that opens the
        // system's private DNS settings.
        if (v == NetVerdict.OPERATOR_DNS_BLOCK) {
            Spacer(Modifier.height(8.dp))
            FocusButton(s.enablePrivateDns, onClick = { PrivateDns.openSettings(ctx) })
            Hint(s.privateDnsTip)
        }
    }
}

@Composable
private fun ColumnScope.VoicePanel(app: AppState, showPairing: MutableState<Boolean>) {
    val s = LocalStrings.current
    // Pairings are refreshed each time the voice panel enters composition.
    LaunchedEffect(Unit) { app.refreshActivePairing() }
    PanelTitle(s.pVoice)
    Hint(s.voicePanelHint)
    val phones = app.pairedPhones
    // The connected-phones count appears only when at least one phone is paired.
    if (phones.isNotEmpty()) Text(s.phonesConnectedFamily(phones.size), color = GREEN, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    phones.forEach { p ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A missing phone name falls back to the generic phone label, and the model is
            // appended only when it is present.
            Text("📱  " + listOfNotNull(p.phoneName ?: s.phone, p.phoneModel).joinToString("  ·  "),
                color = T.white, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Disconnecting identifies the pairing by its code.
            FocusButton(s.bDisconnect, onClick = { app.disconnectVoice(p.code) })
        }
    }
    Spacer(Modifier.height(8.dp))
    FocusButton(if (phones.isEmpty()) s.connectPhone else s.connectAnotherPhone, onClick = { showPairing.value = true })
    PanelTitle(s.voiceAskTitle)
    // The seven cards are chunked into rows of two, giving rows of 2, 2, 2 and 1; each item is
    // destructured into a title and its phrases.
    listOf(s.vcLive, s.vcMovies, s.vcSearch, s.vcGames, s.vcShortcuts, s.vcProfiles, s.vcAssistant).chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { (title, phrases) ->
                Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(T.card).padding(12.dp)) {
                    Text(title, color = T.white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    phrases.forEach { Text(it, color = T.txtMut, fontSize = 12.sp) }
                }
            }
            // A lone last card gets a weighted spacer beside it, so it keeps half the width
            // instead of stretching.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/** Current PIN, then the new one twice; a match saves it (app.changeParentalPin). */
@Composable
private fun ChangePinModal(app: AppState, onDone: (changed: Boolean) -> Unit) {
    val s = LocalStrings.current
    // The step runs 0 for the current PIN, 1 for the new PIN and 2 for the confirmation.
    var step by remember { mutableIntStateOf(0) }
    var first by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // A wrong current PIN keeps step 0 and shows an error. At confirmation, a mismatch sends the
    // flow back to step 1, where the next entry overwrites first. Dismissing at any step reports
    // false.
    PinEntryModal(
        title = when (step) { 0 -> s.pinCurrent; 1 -> s.newPinTitle; else -> s.confirmNewPin },
        subtitle = when (step) { 0 -> s.enterPin; 1 -> s.chooseNewPin; else -> s.typePinAgain },
        error = error,
        onComplete = { pin ->
            when (step) {
                0 -> if (pin == app.parentalPin) { error = null; step = 1 } else error = s.wrongPin
                // The first new PIN is only stored here; it is checked against the second entry at
                // step 2.
                1 -> { first = pin; error = null; step = 2 }
                else -> if (pin == first) { app.changeParentalPin(pin); onDone(true) } else { error = s.pinMismatchMsg; step = 1 }
            }
        },
        onDismiss = { onDone(false) },
    )
}

/** Live / movie categories with their lock: OK toggles a category; the provider's (🔒) stay locked. */
@Composable
private fun BlockedCategories(app: AppState, onClose: () -> Unit) {
    val s = LocalStrings.current
    // kind is "live" or "vod", and cats is keyed on it, so switching tabs resets the list to null
    // (loading) until the new load finishes.
    var kind by remember { mutableStateOf("live") }
    var filter by remember { mutableIntStateOf(0) }
    var cats by remember(kind) { mutableStateOf<List<Category>?>(null) }
    val firstReq = remember { FocusRequester() }
    BackHandler { onClose() }
    // First focus goes to the live tab chip.
    LaunchedEffect(Unit) { focusAfterDelay(firstReq) }
    LaunchedEffect(kind) {
        // A missing repo or a failed load becomes an empty list, so the dialog shows "no
        // categories" instead of loading forever.
        cats = runCatching { app.repo?.categories(if (kind == "live") ContentKind.LIVE else ContentKind.VOD) }.getOrNull().orEmpty()
    }
    // Both checks read the live or VOD set that matches the current tab.
    fun provider(id: String) = if (kind == "live") app.isProviderLive(id) else app.isProviderVod(id)
    fun blocked(id: String) = if (kind == "live") app.isParentalLive(id) else app.isParentalVod(id)
    Overlay(0.7f) {
        Text(s.parentalTitle, color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Hint(s.parentalSubtitle)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProfileChip(s.liveTabLbl, kind == "live", Modifier.focusRequester(firstReq)) { kind = "live" }
            ProfileChip(s.moviesTabLbl, kind == "vod") { kind = "vod" }
            Spacer(Modifier.width(16.dp))
            listOf(s.filterAll, s.filterBlocked, s.filterAdult).forEachIndexed { i, f ->
                ProfileChip(f, filter == i) { filter = i }
            }
        }
        Spacer(Modifier.height(12.dp))
        val all = cats
        // filter 0 shows all, 1 only parentally blocked and 2 only provider categories. For
        // example, with filter 1 on the movies tab, only VOD ids for which isParentalVod is true
        // remain.
        val shown = all.orEmpty().filter { c ->
            when (filter) { 1 -> blocked(c.id); 2 -> provider(c.id); else -> true }
        }
        when {
            all == null -> Text(s.loadingTxt, color = T.txtMut, fontSize = 13.sp)
            // An empty result tells a tab with no categories apart from a filter that matched
            // nothing.
            shown.isEmpty() -> Text(if (all.isEmpty()) s.noCategories else s.noBlockedHere, color = T.txtMut, fontSize = 13.sp)
            else -> shown.forEach { c ->
                val locked = blocked(c.id)
                // A chip is selected when its category is blocked. Provider categories carry a
                // lock and ignore clicks; any other click flips its block state.
                ProfileChip((if (provider(c.id)) "🔒 " else "") + c.name, locked, Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                    if (!provider(c.id)) app.toggleParental(c.id, kind, !locked)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        FocusButton(s.close, onClick = onClose)
    }
}

/** A pairing code for the phone's control app; closes once a phone has paired with it. */
@Composable
private fun PairingDialog(app: AppState, onClose: () -> Unit) {
    val s = LocalStrings.current
    var info by remember { mutableStateOf<PairingInfo?>(null) }
    var failed by remember { mutableStateOf(false) }
    val closeReq = remember { FocusRequester() }
    BackHandler { onClose() }
    // Focuses the close button, then requests a pairing; a failure sets failed. While a pairing
    // exists, the status is polled every 2 seconds, and errors are swallowed so polling continues.
    // On "paired" the pairings are refreshed and the dialog closes. Leaving composition cancels
    // the loop at its delay.
    LaunchedEffect(Unit) {
        focusAfterDelay(closeReq)
        val p = runCatching { Backend.createPairing(app.pairingDeviceId) }.getOrNull()
        info = p
        failed = p == null
        while (p != null) {
            delay(2_000)
            if (runCatching { Backend.fetchPairingStatus(p.code) }.getOrNull() == "paired") {
                app.refreshActivePairing()
                onClose()
                break
            }
        }
    }
    Overlay(0.5f) {
        Text(s.pairingTitle, color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Hint(s.pairingHint)
        val p = info
        when {
            p != null -> {
                Text(p.code, color = T.orange, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
                // The QR payload is shown as plain text below the code.
                Text(p.qrPayload, color = T.txtDim, fontSize = 11.sp)
            }
            failed -> Text(s.pairingFailed, color = RED, fontSize = 13.sp)
            else -> Text(s.generatingCode, color = T.txtMut, fontSize = 14.sp)
        }
        Spacer(Modifier.height(16.dp))
        FocusButton(s.close, focusRequester = closeReq, onClick = onClose)
    }
}

/** Yes / no over the screen; the cancel button takes the first focus. */
@Composable
private fun ConfirmDialog(title: String, message: String, confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // The cancel button takes the first focus, so a stray OK press cancels instead of confirming.
    val cancelReq = remember { FocusRequester() }
    BackHandler { onCancel() }
    LaunchedEffect(Unit) { requestCancelFocusAfterDelay(cancelReq) }
    Overlay(0.45f) {
        Text(title, color = T.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(message, color = T.txtMut, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp, bottom = 18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            FocusButton(confirm, onClick = onConfirm)
            FocusButton(LocalStrings.current.cancel, focusRequester = cancelReq, onClick = onCancel)
        }
    }
}

@Composable
private fun Overlay(widthFraction: Float, content: @Composable ColumnScope.() -> Unit) {
    // A dim backdrop fills the screen. The card is widthFraction of the screen wide, rounded and
    // bordered, and scrolls when its content is taller than the screen.
    Box(Modifier.fillMaxSize().background(Color(0xCC0A0614)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(widthFraction).clip(RoundedCornerShape(20.dp)).background(T.panel)
                .border(1.dp, T.line, RoundedCornerShape(20.dp)).verticalScroll(rememberScrollState()).padding(26.dp),
            content = content,
        )
    }
}

@Composable
private fun PanelTitle(text: String) {
    Text(text, color = T.orange, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 18.dp, bottom = 8.dp))
}

@Composable
private fun Hint(text: String) {
    Text(text, color = T.txtDim, fontSize = 11.sp, modifier = Modifier.padding(bottom = 10.dp))
}

@Composable
private fun RowScope.Value(text: String) {
    Text(text, color = T.txt, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The when is an expression over the enum, so a new SettingsSection entry needs a case here or
 * this stops compiling.
 */
private fun sectionLabel(s: Strings, sec: SettingsSection) = when (sec) {
    SettingsSection.MYAPP -> s.secMyApp
    SettingsSection.PROFILES -> s.secProfile
    SettingsSection.IPTV -> s.secAccount
    SettingsSection.SECURITY -> s.secSecurity
    SettingsSection.VOICE -> s.secVoice
}

/**
 * Formats epoch milliseconds as day/month/year in the device's default locale and time zone,
 * creating a new formatter on each call.
 */
private fun day(ms: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ms))

/** "2031-01-01…" → "01/01/2031"; anything else as given. */
private fun isoDay(iso: String): String =
    iso.take(10).split('-').takeIf { it.size == 3 }?.reversed()?.joinToString("/") ?: iso

/** The account's expiry date with how far off it is; no date is a lifetime account. */
private fun accountExpiry(s: Strings, expSecs: Long?): String {
    // A null expiry means a lifetime account.
    if (expSecs == null) return s.expiryLifetime
    // Milliseconds until expiry; toDays truncates toward zero. For example, 36 hours left gives 1
    // (tomorrow) and 10 hours gives 0 (today). Any negative remainder, even minus 5 hours, is
    // caught first as expired.
    val left = expSecs * 1000 - System.currentTimeMillis()
    val days = TimeUnit.MILLISECONDS.toDays(left).toInt()
    return day(expSecs * 1000) + when {
        left < 0 -> s.expExpiredFem
        days == 0 -> s.expToday
        days == 1 -> s.expTomorrow
        else -> s.expDaysLeft(days)
    }
}
