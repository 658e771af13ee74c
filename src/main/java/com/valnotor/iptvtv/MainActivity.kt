/*
 * Hosts the TV app's top-level UI. The activity holds startup until the legal notice is accepted,
 * then passes the device id, deep links, injected keys and unhandled BACK presses into a shared
 * AppState and sets AppRoot as its content. AppRoot picks a whole screen from the app phase and,
 * once the phase is READY, shows the top of a remembered back stack of Screen values. Screens move
 * through that stack with push and pop, while deep links, reminder watches and the detail screens'
 * Home and Catalog actions rebuild it from Home. An exitRequested flag carries BACK from the
 * activity to AppRoot, which turns it into an exit dialog whose confirm finishes the activity.
 */
package com.valnotor.iptvtv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.ui.ActivationScreen
import com.valnotor.iptvtv.ui.ActorDetailScreen
import com.valnotor.iptvtv.ui.AppState
import com.valnotor.iptvtv.ui.CatalogScreen
import com.valnotor.iptvtv.ui.DisclaimerScreen
import com.valnotor.iptvtv.ui.ExitAppDialog
import com.valnotor.iptvtv.ui.FAV
import com.valnotor.iptvtv.ui.HomeScreen
import com.valnotor.iptvtv.ui.LicenseBlockedScreen
import com.valnotor.iptvtv.ui.LiveScreen
import com.valnotor.iptvtv.ui.LoadingScreen
import com.valnotor.iptvtv.ui.LocalStrings
import com.valnotor.iptvtv.ui.MovieDetailScreen
import com.valnotor.iptvtv.ui.NewsScreen
import com.valnotor.iptvtv.ui.Phase
import com.valnotor.iptvtv.ui.PlayRequest
import com.valnotor.iptvtv.ui.PlayerScreen
import com.valnotor.iptvtv.ui.ProfilePickerScreen
import com.valnotor.iptvtv.ui.ReminderModal
import com.valnotor.iptvtv.ui.Screen
import com.valnotor.iptvtv.ui.SearchScreen
import com.valnotor.iptvtv.ui.SeriesDetailScreen
import com.valnotor.iptvtv.ui.SettingsScreen
import com.valnotor.iptvtv.ui.StorePaywallScreen
import com.valnotor.iptvtv.ui.T

/**
 * App composition. Simple navigation stack (remember + back-handler).
 * BACK presses pop the stack; at the Home root, BACK asks to exit
 * the app.
 */
@Composable
fun AppRoot(app: AppState, exitRequested: MutableState<Boolean>, onExitApp: () -> Unit) {
    // Starts with Home only. Since pop refuses to remove the last entry and every clear below is
    // followed by adding Home, the stack is never empty, which the stack.last() calls depend on.
    // Being remembered, it keeps its screens across phase changes while AppRoot stays composed.
    val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
    fun push(s: Screen) { stack.add(s) }
    // Popping with one entry does nothing, so Home stays in place; for example [Home, Live,
    // Player] pops to [Home, Live].
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    // Quit confirmation.
    var showExit by remember { mutableStateOf(false) }

    // Remote Back button: exit request passed in from outside.
    LaunchedEffect(exitRequested.value) {
        // Clearing the flag lets the next BACK fire again. The effect is keyed on the flag's
        // value, so if it stayed true, a second request would not change the key and the dialog
        // would not reopen after a cancel.
        if (exitRequested.value) { showExit = true; exitRequested.value = false }
    }
    if (app.phase == Phase.READY && stack.size == 1) {
        // Composed only at the Home root in READY, and disabled while the dialog shows. A BACK in
        // that state falls through to the activity callback, which just raises the same request
        // again.
        BackHandler(enabled = !showExit) { showExit = true }
    }

    // Voice assistant deep links: speech + navigation.
    val deepLink = app.pendingDeepLink
    // Keyed on both the link and the phase, so a link that arrives during loading, activation or
    // profile picking waits and runs once the phase turns READY. The link is read again from app
    // rather than taken from the captured value.
    LaunchedEffect(deepLink, app.phase) {
        if (app.phase != Phase.READY) return@LaunchedEffect
        val dl = app.pendingDeepLink ?: return@LaunchedEffect
        // Any spoken reply goes out before navigating, even for kinds that then do nothing.
        dl.say?.let { app.say(it) }
        // Open a channel directly: resolves it, then starts live playback.
        if (dl.kind == "channel") {
            // A channel id that deepLinkChannel cannot resolve yields null and starts no playback.
            // The later "channel" branch of the when still opens Live.
            app.deepLinkChannel(dl.channelId)
                ?.let { app.requestLivePlay(it) }
        }
        // Same for a game.
        if (dl.kind == "game") {
            app.deepLinkChannel(dl.channelId)
                ?.let { app.requestGamePlay(it) }
        }
        // Kinds not listed here change nothing but are still consumed below.
        when (dl.kind) {
            "favorites" -> {
                // The VOD catalog opens on the category stored under this key. It reads the key only
                // with a pending focus id, given here as one that no item has.
                app.lastCategory[ContentKind.VOD] = FAV
                app.pendingFocusId = FAV
                // Each rebuilding branch clears the stack and restarts it from Home, so BACK from
                // the opened screen walks back to Home whatever was open before the link.
                stack.clear(); stack.add(Screen.Home)
                stack.add(Screen.Catalog(ContentKind.VOD))
            }
            "continue" -> {
                // With no continue-watching item, the link changes nothing and is still consumed.
                val cit = app.firstContinue()
                if (cit != null) {
                    // A stored stream URL plays straight away, resuming at positionSecs. Without
                    // one, the detail screen opens instead: series detail for kind "series", movie
                    // detail for every other kind.
                    val s = cit.streamUrl
                    if (s != null) {
                        stack.clear(); stack.add(Screen.Home)
                        stack.add(Screen.Player(PlayRequest(
                            title = cit.name.orEmpty(), url = s,
                            kind = cit.kind, itemId = cit.itemId,
                            episodeId = cit.episodeId, image = cit.image,
                            resumeSecs = cit.positionSecs)))
                    } else {
                        stack.clear(); stack.add(Screen.Home)
                        stack.add(if (cit.kind == "series") Screen.SeriesDetail(cit.itemId)
                                  else Screen.MovieDetail(cit.itemId))
                    }
                }
            }
            "catLive", "catMovies", "catSeries" -> {
                val id = dl.channelId
                // Maps the link kind to a content kind. For example, "catMovies" gives VOD and
                // opens Catalog(VOD), while "catLive" opens the separate Live screen rather than a
                // catalog.
                val k = when (dl.kind) {
                    "catLive" -> ContentKind.LIVE
                    "catMovies" -> ContentKind.VOD else -> ContentKind.SERIES }
                // Focuses the category on entering the catalog.
                if (id != null) app.requestCategory(id, k)
                stack.clear(); stack.add(Screen.Home)
                when (k) {
                    ContentKind.LIVE -> stack.add(Screen.Live)
                    else -> stack.add(Screen.Catalog(k))
                }
            }
            "search", "searchMovies" -> {
                // The optional query carried in channelId is set before the search screen is
                // pushed; "search" and "searchMovies" both search VOD.
                dl.channelId?.let { app.setSearchQuery(it) }
                stack.clear(); stack.add(Screen.Home)
                stack.add(Screen.Search(ContentKind.VOD))
            }
            "searchSeries" -> {
                dl.channelId?.let { app.setSearchQuery(it) }
                stack.clear(); stack.add(Screen.Home)
                stack.add(Screen.Search(ContentKind.SERIES))
            }
            "movies" -> {
                stack.clear(); stack.add(Screen.Home)
                stack.add(Screen.Catalog(ContentKind.VOD))
            }
            "series" -> {
                stack.clear(); stack.add(Screen.Home)
                stack.add(Screen.Catalog(ContentKind.SERIES))
            }
            "channel", "live", "game" -> {
                // Keeps the stack when Live is already on top, so [Home, Live] stays as it is.
                // [Home, Live, Player] or any other stack becomes [Home, Live].
                if (stack.last() != Screen.Live) {
                    stack.clear(); stack.add(Screen.Home)
                    stack.add(Screen.Live)
                }
            }
            "news" -> {
                stack.clear(); stack.add(Screen.Home)
                stack.add(Screen.News)
            }
            "profile" -> dl.channelId?.let { app.switchProfileByName(it) }
            "settings" -> {
                stack.clear(); stack.add(Screen.Home)
                stack.add(Screen.Settings)
            }
            "movie" -> {
                // Puts the VOD catalog under the detail so BACK from the detail returns to that
                // catalog, with the pending focus id naming this movie. A link without an id does
                // nothing.
                dl.channelId?.let {
                    app.pendingFocusId = it
                    stack.clear(); stack.add(Screen.Home)
                    stack.add(Screen.Catalog(ContentKind.VOD))
                    stack.add(Screen.MovieDetail(it))
                }
            }
            "seriesDetail" -> {
                // Same layering for series: Home, the SERIES catalog, then the series detail, with
                // the focus id set to the series.
                dl.channelId?.let {
                    app.pendingFocusId = it
                    stack.clear(); stack.add(Screen.Home)
                    stack.add(Screen.Catalog(ContentKind.SERIES))
                    stack.add(Screen.SeriesDetail(it))
                }
            }
            "home" -> {
                stack.clear(); stack.add(Screen.Home)
            }
        }
        // Reached after every branch, including the ones that changed nothing.
        app.consumeDeepLink()
    }

    // Strings are provided once here, so every screen below reads LocalStrings from the app's
    // current set.
    CompositionLocalProvider(LocalStrings provides app.strings) {
    Box(
        Modifier.fillMaxSize().background(T.bg0),
        contentAlignment = Alignment.TopStart,
    ) {
        // The phase picks the whole screen. The navigation stack is shown only in READY; in other
        // phases it stays remembered but hidden.
        when (app.phase) {
            Phase.LOADING -> LoadingScreen(app)
            // Both config failures show a plain centred message, with no spinner.
            Phase.ERROR -> CenterMessage(message = LocalStrings.current.errLoadConfig)
            Phase.NO_CONFIG -> CenterMessage(message = LocalStrings.current.errNoConfig)
            Phase.ACTIVATION -> ActivationScreen(
                ui = app.activationUi,
                code = app.deviceCode,
                mac = app.deviceMac,
                // "Add an account" can be cancelled; otherwise BACK offers
                // to quit the app.
                onCancel = {
                    if (app.addingAccount) app.cancelAddAccount()
                    else showExit = true
                },
                onLogin = { mode, code, dns, user, pass ->
                    app.submitActivation(mode, code, dns, user, pass)
                },
                reportProblem = { app.reportDiag(it) },
            )
            // The store flavour sells the plan here; the sideload build shows the device's status.
            Phase.LICENSE_BLOCKED -> if (BuildConfig.STORE) StorePaywallScreen(app)
            else app.identity?.let { identity ->
                LicenseBlockedScreen(
                    status = app.license,
                    identity = identity,
                    onRetry = { app.recheckLicense() },
                )
            }
            // Profile picking takes the whole screen; when the phase returns to READY, the
            // remembered stack's top screen shows again.
            Phase.PROFILE_PICK -> ProfilePickerScreen(app)
            Phase.READY -> {
                // This is safe because the stack is never empty. Screens opened by push() return
                // with BACK through pop(). The detail screens' onHome instead resets to Home
                // alone.
                when (val s = stack.last()) {
                    // Home's content tiles use the same rule as the "continue" link: play the
                    // stream URL with its resume position if there is one, otherwise open the
                    // series or movie detail. A game channel requests playback before Live is
                    // pushed.
                    Screen.Home -> HomeScreen(
                        app = app,
                        onNavigate = { push(it) },
                        onOpenContent = { c ->
                            // Direct playback for content that carries a
                            // streamUrl, detail otherwise.
                            val url = c.streamUrl
                            if (url != null) push(Screen.Player(PlayRequest(
                                title = c.name.orEmpty(), url = url,
                                kind = c.kind, itemId = c.itemId,
                                episodeId = c.episodeId, image = c.image,
                                resumeSecs = c.positionSecs)))
                            else push(if (c.kind == "series") Screen.SeriesDetail(c.itemId)
                                       else Screen.MovieDetail(c.itemId))
                        },
                        onOpenGameChannel = { ch ->
                            app.requestGamePlay(ch)
                            push(Screen.Live)
                        },
                    )
                    is Screen.Catalog -> CatalogScreen(
                        app = app, kind = s.kind,
                        onOpen = { id ->
                            push(if (s.kind == ContentKind.VOD) Screen.MovieDetail(id)
                                 else Screen.SeriesDetail(id))
                        },
                        onSearch = { push(Screen.Search(s.kind)) },
                        onBack = { pop() },
                    )
                    is Screen.Search -> SearchScreen(
                        app = app, kind = s.kind,
                        onOpen = { id ->
                            push(if (s.kind == ContentKind.VOD) Screen.MovieDetail(id)
                                 else Screen.SeriesDetail(id))
                        },
                        onBack = { pop() },
                    )
                    is Screen.MovieDetail -> MovieDetailScreen(
                        app = app, movieId = s.id,
                        onPlay = { push(Screen.Player(it)) },
                        onOpenMovie = { push(Screen.MovieDetail(it)) },
                        onPerson = { p ->
                            p.id?.let { push(Screen.ActorDetail(it, p.name)) }
                        },
                        onCatalog = {
                            // Back to the movies catalog, focused on the
                            // first movie in the stack.
                            val mv = stack.filterIsInstance<Screen.MovieDetail>().firstOrNull()
                            app.pendingFocusId = mv?.id ?: s.id
                            stack.clear(); stack.add(Screen.Home)
                            stack.add(Screen.Catalog(ContentKind.VOD))
                        },
                        onHome = {
                            stack.clear(); stack.add(Screen.Home)
                        },
                        onBackFocus = { app.pendingFocusId = s.id; pop() },
                    )
                    is Screen.SeriesDetail -> SeriesDetailScreen(
                        app = app, seriesId = s.id,
                        onPlay = { push(Screen.Player(it)) },
                        onOpenSeries = { push(Screen.SeriesDetail(it)) },
                        onPerson = { p ->
                            p.id?.let { push(Screen.ActorDetail(it, p.name)) }
                        },
                        onCatalog = {
                            val sd = stack.filterIsInstance<Screen.SeriesDetail>().firstOrNull()
                            app.pendingFocusId = sd?.id ?: s.id
                            stack.clear(); stack.add(Screen.Home)
                            stack.add(Screen.Catalog(ContentKind.SERIES))
                        },
                        onHome = {
                            stack.clear(); stack.add(Screen.Home)
                        },
                        onBackFocus = { app.pendingFocusId = s.id; pop() },
                    )
                    is Screen.ActorDetail -> ActorDetailScreen(
                        app = app,
                        personId = s.personId,
                        name = s.name,
                        onOpenMovie = { push(Screen.MovieDetail(it)) },
                        onOpenSeries = { push(Screen.SeriesDetail(it)) },
                        onBack = { pop() },
                    )
                    // Live pushes the player above itself, so closing the player pops back to
                    // Live.
                    Screen.Live -> LiveScreen(
                        app = app,
                        onPlay = { push(Screen.Player(it)) },
                        onBack = { pop() },
                    )
                    // News and Settings return through their trailing callback with a single pop.
                    Screen.News -> NewsScreen(app) { pop() }
                    Screen.Settings -> SettingsScreen(app) { pop() }
                    is Screen.Player -> PlayerScreen(s.req, app) { pop() }
                }
            }
        }
        // Programme reminder: modal overlaid on the current screen,
        // including above the player.
        if (app.phase == Phase.READY) {
            // Drawn after the screen inside the same Box, so it sits above any screen of the
            // stack, the player included; it is shown only in READY.
            app.dueReminder?.let { due ->
                ReminderModal(
                    reminder = due,
                    onWatch = {
                        app.watchDueReminder()
                        if (stack.last() != Screen.Live) {
                            // Clean stack: Home, then Live.
                            stack.clear(); stack.add(Screen.Home)
                            // Watch leaves a stack already topped by Live untouched and otherwise
                            // resets it to [Home, Live]. Snooze only dismisses the reminder.
                            stack.add(Screen.Live)
                        }
                    },
                    onSnooze = { app.dismissDueReminder() },
                )
            }
        }
        // Back confirmation → quit.
        if (showExit) {
            // Drawn last, so it covers the reminder too. Confirm runs onExitApp, which the
            // activity wires to finish(); cancel only hides the dialog.
            ExitAppDialog(
                onConfirm = onExitApp,
                onCancel = { showExit = false },
            )
        }
    }
    }
}

/**
 * Fills the screen and centres one muted text line. When loading is true, it adds an orange
 * spinner above the text with 16 dp of spacing.
 */
@Composable
private fun CenterMessage(loading: Boolean = false, message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (loading) {
                CircularProgressIndicator(color = T.orange)
                Text(message, Modifier.padding(top = 16.dp), color = T.txtMut)
            } else {
                Text(message, color = T.txtMut)
            }
        }
    }
}

/**
 * The launcher activity: the first-run legal notice, then app.start() with the device id (intent
 * extra "deviceId", else ANDROID_ID) on the [AppState] from the ViewModel provider, deep links of this
 * and each new intent, and [AppRoot]. BACK that no screen takes is handed to AppRoot as an exit
 * request; keys the backend relays (Android key names) go through the window like the remote's.
 */
class MainActivity : ComponentActivity() {
    /**
     * Shared with AppRoot: the back callback sets it, and AppRoot clears it after opening the exit
     * dialog. It is plain Compose state held by this instance.
     */
    private val exitRequested = mutableStateOf(false)
    /**
     * Assigned first thing in onCreate; onDestroy and onNewIntent read it afterwards.
     */
    private lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider returns the same AppState after a configuration change, so app state
        // outlives this activity instance.
        app = ViewModelProvider(this)[AppState::class.java]
        // Nothing starts before the legal notice is accepted.
        val startApp = { app.start(Backend.resolveDeviceId(this, intent), this) }
        // Read once: it both decides the immediate start and seeds the composable's accepted
        // state.
        val accepted = AppPrefs.legalAccepted(this)
        if (accepted) startApp()
        // A launch deep link is stored even before the notice is accepted; AppRoot acts on it only
        // once the phase is READY.
        Backend.resolveDeepLink(intent)?.let { app.setDeepLink(it) }
        // Names the backend relays are turned into key codes. A name keyCodeFromString does not
        // know gives KEYCODE_UNKNOWN and is dropped. A down event and then an up event are
        // dispatched, as a remote press would produce.
        app.registerKeyInjector { name ->
            val code = KeyEvent.keyCodeFromString(name)
            if (code != KeyEvent.KEYCODE_UNKNOWN) {
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
        }
        // Registered here before the composition's BackHandler, so it receives only the BACK
        // presses that no later enabled callback takes. It just raises the exit request.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { exitRequested.value = true }
        })
        setContent {
            // Remembered so that accepting switches to AppRoot at once, without reading
            // preferences again.
            var legalAccepted by remember { mutableStateOf(accepted) }
            // Exit from the disclaimer, like a confirmed exit dialog, finishes the activity.
            if (legalAccepted) AppRoot(app, exitRequested, onExitApp = { finish() })
            else DisclaimerScreen(
                onAccept = { AppPrefs.setLegalAccepted(this); legalAccepted = true; startApp() },
                onExit = { finish() },
            )
        }
    }

    override fun onDestroy() {
        // Unregisters the injector, whose lambda captures this activity, since the AppState can
        // outlive it across recreation.
        app.registerKeyInjector(null)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it rather than the launch intent. Its
        // deep link then follows the same setDeepLink path as at launch.
        setIntent(intent)
        Backend.resolveDeepLink(intent)?.let { app.setDeepLink(it) }
    }
}
