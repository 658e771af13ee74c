/*
 * Builds the live-TV screen: a category sidebar, a channel list, a preview pane, a fullscreen
 * player with an info card that hides itself, and PIN and programme modals. The preview pane holds
 * the player and either the programme guide or a game card. LiveScreen owns one player and keeps
 * all screen state in MutableState holders. It hands these holders to LiveCategorySidebar,
 * LiveScreenContent and the small helpers below, so they write the same values LiveScreen reads.
 * Keyed LaunchedEffects turn state changes into work: the active category loads the channel list,
 * the focused or playing channel loads the guide, and pending requests on AppState select or start
 * a channel and are then consumed. Focus is moved through FocusRequesters after short delays,
 * usually wrapped in runCatching.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.media3.common.MediaItem
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.EpgEntry
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.IptvConfig
import com.valnotor.iptvtv.data.GamesParser
import com.valnotor.iptvtv.data.LiveChannel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.valnotor.iptvtv.data.Favorite
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.valnotor.iptvtv.R
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource

/**
 * Both ids are compared by value against activeCatId in the loading effects and the empty-list
 * text, so any real category that used the same id would be handled as a synthetic one.
 */
internal const val CONT_ID = "__cont__" // "Continue watching" pseudo-category
internal const val FAV_ID = "__fav__" // "Favorites" pseudo-category

/**
 * Status layer drawn over the player in both the preview (compact = true) and fullscreen (compact
 * = false); it reads only the buffering and reconnecting flags of the state it is given.
 */
@Composable
fun PlayerStatusOverlay(
    state: ResilientPlayer.State,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // When the player is neither buffering nor reconnecting, nothing is composed, so the overlay
    // disappears without any state of its own.
    if (!state.buffering && !state.reconnecting) return
    // Spinner while buffering or reconnecting, plus a status pill while reconnecting.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The compact form uses a 28dp spinner for the small preview, and the fullscreen form uses
        // 44dp.
        CircularProgressIndicator(
            modifier = Modifier.size(if (compact) 28.dp else 44.dp),
            color = T.orange
        )
        if (state.reconnecting) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC120A1E))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // The compact pill uses the shorter reconnecting label and 11sp text, and the
                // fullscreen pill uses the signal-unstable label at 13sp.
                Text(
                    if (compact) LocalStrings.current.reconnecting else LocalStrings.current.signalUnstable,
                    color = T.txt,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Shows a channel logo. A null or blank URL goes straight to the bundled placeholder and skips the
 * image loader. A real URL is loaded with Coil, and the placeholder is shown while it loads.
 */
@Composable
private fun ChannelLogo(url: String?, contentDescription: String?, modifier: Modifier) {
    // With a URL the image is fitted so the whole logo stays visible. The local placeholder is
    // cropped to fill the box instead.
    if (!url.isNullOrBlank()) {
        AsyncImage(
            model = url,
            contentDescription = contentDescription,
            modifier = modifier,
            placeholder = painterResource(R.drawable.channel_placeholder),
            contentScale = ContentScale.Fit
        )
    } else {
        Image(
            painter = painterResource(R.drawable.channel_placeholder),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Root composable of the live screen. It wires the shared player, the keyed effects and the three
 * layers: the browse layout, the fullscreen player and the modals. Category and channel selection
 * in the child composables flow back through the state holders created here.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun LiveScreen(
    app: AppState,
    onPlay: (PlayRequest) -> Unit,
    onBack: () -> Unit,
) {
    // Without a repository nothing is composed and none of the effects below start; the caller's
    // Back handling is then the only behaviour left.
    val repo = app.repo ?: return
    val context = LocalContext.current

    var realCats by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Several values are kept as a MutableState object plus a delegated var. The object is passed
    // to child composables and helper functions, which write .value, and the var is the local view
    // of the same state.
    val activeCatIdState = remember { mutableStateOf<String?>(null) }
    var activeCatId by activeCatIdState
    val channelsState = remember { mutableStateOf<List<LiveChannel>>(emptyList()) }
    var channels by channelsState
    var loading by remember { mutableStateOf(true) }
    val focusedState = remember { mutableStateOf<LiveChannel?>(null) }
    var focused by focusedState
    val activeState = remember { mutableStateOf<LiveChannel?>(null) }
    var active by activeState
    val epgState = remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    var epg by epgState
    val fullscreenState = remember { mutableStateOf(false) }
    var fullscreen by fullscreenState
    val cardVisibleState = remember { mutableStateOf(false) }
    var cardVisible by cardVisibleState
    val pinCatState = remember { mutableStateOf<String?>(null) }   // category waiting for the parental PIN
    var pinCat by pinCatState
    val openEntryState = remember { mutableStateOf<EpgEntry?>(null) }  // programme shown in the EPG modal
    var openEntry by openEntryState
    // Set to true when the programme modal closes or schedules. The effect keyed on it moves focus
    // back into the guide and then resets it to false.
    val epgReturnFocusState = remember { mutableStateOf(false) }
    var epgReturnFocus by epgReturnFocusState
    // Wall-clock time used to pick the on-air programme and its progress. A loop below refreshes
    // it every 20 seconds, so progress bars move in 20-second steps.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    val catReq = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val chanReq = remember { FocusRequester() }
    val chanListReq = remember { FocusRequester() }
    val epgFirstReq = remember { FocusRequester() }
    // Ensures the category column is given focus only once, the first time a category becomes
    // active without a pending channel target.
    var didFocus by remember { mutableStateOf(false) }
    // Id of a channel that should be scrolled to and focused once it appears in the loaded list.
    // The scroll effect clears it after it succeeds.
    val focusTargetIdState = remember { mutableStateOf<String?>(null) }
    var focusTargetId by focusTargetIdState
    val listState = rememberLazyListState()
    val strings = LocalStrings.current
    // Synthetic "continue" and "favorites" categories come before the real ones.
    val cats = remember(realCats, strings.lang) {
        listOf(
            Category(CONT_ID, strings.catContinue, ContentKind.LIVE),
            Category(FAV_ID, strings.catFavorites, ContentKind.LIVE),
        ) + realCats
    }
    // Filled by the player's callback with the first value it reports (named ip here). It is sent
    // along with quality reports.
    var nodeIp by remember { mutableStateOf<String?>(null) }
    val view = LocalView.current
    // A single player is built once for the whole screen and shared by the preview and fullscreen
    // views. playWhenReady starts false, so nothing plays until a channel is chosen.
    val exo = remember {
        ResilientPlayer.build(context) { ip, _ -> nodeIp = ip }
            .apply { playWhenReady = false }
    }
    // Latest buffering and reconnecting state pushed by ResilientPlayer.observe. It drives both
    // status overlays and the reconnect report.
    var playerState by remember { mutableStateOf(ResilientPlayer.State()) }

    // Shorthand for isLiveLocked on the screen's AppState. A null category id never counts as
    // locked.
    fun locked(catId: String?): Boolean = isLiveLocked(app, catId)

    // Starts observing the player and keeps the screen awake while the screen is composed. On
    // dispose it stops observing before releasing the player, so no callback reaches a released
    // player.
    DisposableEffect(Unit) {
        val stopObserving = ResilientPlayer.observe(exo) { playerState = it }
        view.keepScreenOn = true
        onDispose {
            stopObserving()
            view.keepScreenOn = false
            exo.release()
        }
    }

    // Runs each time the reconnecting flag flips. A report is sent only on the change to true,
    // with the current playing channel, node and network type.
    LaunchedEffect(playerState.reconnecting) {
        if (playerState.reconnecting) {
            app.reportQuality(
                "reconnect", active, nodeIp,
                ResilientPlayer.networkType(context), ResilientPlayer.metrics(exo)
            )
        }
    }

    // Report playback quality once the channel has been playing for a while.
    LaunchedEffect(active) {
        val ch = active ?: return@LaunchedEffect
        // If active changes within these 10 seconds the effect is cancelled and restarted, so a
        // "play" report is sent only for a channel that stayed active for the full 10 seconds.
        delay(10000L)
        app.reportQuality("play", ch, nodeIp, ResilientPlayer.networkType(context), ResilientPlayer.metrics(exo))
    }

    // In fullscreen, Back returns to the browse layout with the card hidden and makes the playing
    // channel the focus target. The scroll effect then brings that row into view. Outside
    // fullscreen, Back goes to the caller.
    BackHandler {
        if (fullscreen) {
            fullscreen = false
            cardVisible = false
            focusTargetId = active?.id
        } else {
            onBack()
        }
    }

    // Scroll to and focus the channel that should receive focus once it is in the list.
    LaunchedEffect(focusTargetId, fullscreen, channels) {
        // The effect reruns when the target, fullscreen mode or the channel list changes. So a
        // target set before its category has loaded waits until the list containing it arrives.
        val id = focusTargetId ?: return@LaunchedEffect
        if (fullscreen) return@LaunchedEffect
        val index = channels.indexOfFirst { it.id == id }
        // If the id is not in the current list, the target is kept and the next list change tries
        // again.
        if (index < 0) return@LaunchedEffect
        // The short pauses give the list time to lay out before scrolling, and time to bring the
        // row into view before focus is requested. Both calls sit in runCatching because
        // requestFocus throws when the requester is not attached to any node.
        delay(60L)
        runCatching { listState.scrollToItem(index) }
        delay(50L)
        runCatching { chanReq.requestFocus() }
        // The target is cleared only on this path. The early returns above leave it pending.
        focusTargetId = null
    }

    // The first guide card holds epgFirstReq, so focus returns to the on-air programme or, when
    // nothing is on air, to the first upcoming one.
    LaunchedEffect(epgReturnFocus) {
        if (!epgReturnFocus) return@LaunchedEffect
        delay(80L)
        runCatching { epgFirstReq.requestFocus() }
        epgReturnFocus = false
    }

    // Categories are reloaded whenever kids mode changes, filtered through kidsVisibleCats.
    LaunchedEffect(app.kidsMode) {
        realCats = app.kidsVisibleCats(ContentKind.LIVE, repo.categories(ContentKind.LIVE))
        // A pending game selects its own category in its own effect, so the last category is
        // restored only when no game is pending. The last category defaults to "continue
        // watching", and the last played channel becomes the focus target.
        if (app.pendingGameChannel == null) {
            activeCatId = app.lastCategory[ContentKind.LIVE] ?: CONT_ID
            val lastLiveChannelId = app.lastLiveChannelId
            if (lastLiveChannelId != null) {
                focusTargetId = lastLiveChannelId
            }
        }
    }

    // Applies a category requested elsewhere through AppState once real categories exist.
    // categorySeq lets the same request be issued again and still retrigger this effect.
    LaunchedEffect(app.categorySeq, realCats) {
        if (realCats.isNotEmpty()) {
            val id = app.resolveCategoryId(ContentKind.LIVE, realCats)
            if (id != null) {
                activeCatId = id
                // The request is cleared only when it resolved to an id, so an unresolved request
                // stays pending for the next category list.
                app.clearPendingCategory()
            }
        }
    }

    // A game picked elsewhere: select it in the list and start it in the preview.
    LaunchedEffect(app.pendingGameChannel) {
        // The game channel becomes focused, active and the focus target in one step. The preview,
        // the guide and the list position all follow it.
        val ch = app.pendingGameChannel ?: return@LaunchedEffect
        focusTargetId = ch.id
        focused = ch
        active = ch
        app.lastLiveChannelId = ch.id
        // The channel's own category wins. If it has none, the games category is used. If both are
        // null, the current category is kept.
        val categoryId = ch.categoryId ?: app.gamesCategoryId
        if (categoryId != null) {
            activeCatId = categoryId
        }
        app.addRecent(ch)
        // A failure to set or prepare the stream is swallowed, so a bad URL leaves the screen
        // running with nothing playing.
        runCatching {
            exo.setMediaItem(MediaItem.fromUri(ch.streamUrl))
            exo.prepare()
            exo.playWhenReady = true
        }
        // Games start in the preview, not fullscreen; consumeGamePlay then clears the request so
        // this effect does not run it again.
        fullscreen = false
        app.consumeGamePlay()
    }

    // Loads the channel list for the active category. unlockedCats is a key, so entering the PIN
    // for the current category reloads its channels.
    LaunchedEffect(activeCatId, app.unlockedCats) {
        val cat = activeCatId ?: return@LaunchedEffect
        // Changing category again within 180ms cancels this run, so fast scrolling through the
        // sidebar loads only the category it stops on.
        delay(180L)
        when (cat) {
            // Synthetic categories are built from the recents and favourites lists in AppState.
            // Missing names and stream URLs become empty strings.
            CONT_ID -> {
                channels = app.recentChannels.map {
                    LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
                }
                loading = false
            }
            FAV_ID -> {
                channels = app.favorites.filter { it.kind == FavoriteKind.LIVE }.map {
                    LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
                }
                loading = false
            }
            else -> {
                // A locked category shows no channels and never queries the repository. The browse
                // layout shows the unlock button instead.
                if (locked(cat)) {
                    channels = emptyList()
                    loading = false
                    return@LaunchedEffect
                }
                loading = true
                // The spinner is shown only around this repository call. If the call throws, the
                // effect ends and loading stays true.
                channels = repo.liveChannels(cat)
                loading = false
            }
        }
    }

    // Keep the synthetic categories in sync with recents and favorites.
    LaunchedEffect(app.recentChannels, app.favorites) {
        // While a synthetic category is open, the list is rebuilt from the new recents or
        // favourites. For any real category nothing happens here.
        when (activeCatId) {
            CONT_ID -> channels = app.recentChannels.map {
                LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
            }
            FAV_ID -> channels = app.favorites.filter { it.kind == FavoriteKind.LIVE }.map {
                LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
            }
        }
    }

    // Remembers the category for the next visit. When not in fullscreen and no channel target is
    // pending, it clears the focused channel so the preview falls back to the playing channel.
    LaunchedEffect(activeCatId) {
        val cat = activeCatId
        if (cat != null) {
            app.lastCategory[ContentKind.LIVE] = cat
        }
        if (!fullscreen && focusTargetId == null) {
            focused = null
        }
        // Focus goes to the category column only on the first category activation, and only when
        // no channel target will take focus instead.
        if (!didFocus && activeCatId != null && focusTargetId == null) {
            didFocus = true
            runCatching { catReq.requestFocus() }
        }
    }

    // Loads the short guide for the channel shown in the preview: the focused row, or the playing
    // channel if no row is focused.
    LaunchedEffect(focused?.id, active?.id) {
        val ch = focused ?: active
        if (ch == null) {
            epg = emptyList()
            return@LaunchedEffect
        }
        // The old guide is cleared at once so it is never shown under a new channel. The 350ms
        // wait means moving quickly across rows fetches only the row focus stops on.
        epg = emptyList()
        delay(350L)
        epg = try {
            repo.shortEpg(ch.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Clock used for the "now playing" programme and progress.
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is composed and is cancelled with it.
        while (true) {
            now = System.currentTimeMillis()
            delay(20000L)
        }
    }

    // A channel requested from another screen starts in fullscreen with the card hidden, then the
    // request is consumed.
    LaunchedEffect(app.pendingPlayChannel) {
        val ch = app.pendingPlayChannel ?: return@LaunchedEffect
        focused = ch
        active = ch
        app.lastLiveChannelId = ch.id
        app.addRecent(ch)
        runCatching {
            exo.setMediaItem(MediaItem.fromUri(ch.streamUrl))
            exo.prepare()
            exo.playWhenReady = true
        }
        cardVisible = false
        fullscreen = true
        app.consumePendingPlay()
    }

    // The preview and guide follow the highlighted row and fall back to the playing channel. For
    // example, moving focus to channel B while A plays shows B's logo and guide, but A keeps
    // playing.
    val shown = focused ?: active

    Box(Modifier.fillMaxSize().background(T.bg0)) {
        // The browse layout exists only outside fullscreen, so its focus targets are detached
        // while the fullscreen player is up.
        if (!fullscreen) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = 10.dp, bottom = 2.dp)) {
                    Text(strings.dockLive, color = T.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Row(
                    Modifier.fillMaxSize().padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Category column: counts, lock marks, the playing category; OK on a locked one asks for the PIN.
                    LiveCategorySidebar(channelsState, focusTargetIdState, cats, activeState, repo, app, catReq, activeCatIdState, pinCatState).Content()
                    // The middle column of fixed width shows, in order of priority: the lock
                    // prompt, the loading spinner, the empty-list text or the channel list.
                    Box(Modifier.width(330.dp).fillMaxHeight().padding(start = 8.dp, end = 8.dp)) {
                        if (locked(activeCatId)) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("\ud83d\udd12", fontSize = 32.sp)
                                    // Sets pinCat, which opens PinModal further down. A correct
                                    // PIN unlocks the category, and the loading effect then
                                    // reloads its channels.
                                    FocusButton(LocalStrings.current.unlock) { pinCat = activeCatId }
                                }
                            }
                        } else if (loading) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = T.orange)
                            }
                        } else if (channels.isEmpty()) {
                            // The empty text depends on which kind of category is open: nothing
                            // watched yet, no favourite channel, or no channels.
                            Text(
                                when (activeCatId) {
                                    CONT_ID -> LocalStrings.current.nothingWatchedYet
                                    FAV_ID -> LocalStrings.current.noFavChannel
                                    else -> LocalStrings.current.noChannels
                                },
                                modifier = Modifier.padding(16.dp),
                                color = T.txtDim,
                                fontSize = 13.sp,
                            )
                        } else {
                            // Rows brought into view by focus use centeredBringIntoView rather
                            // than the default scrolling.
                            CompositionLocalProvider(LocalBringIntoViewSpec provides centeredBringIntoView) {
                                // The first OK on a row plays it in the preview; OK on the playing row opens
                                // fullscreen with the info card visible.
                                LiveScreenContent(
                                    this, listState, app, exo, catReq, epgState, epgFirstReq, channelsState, chanReq,
                                    chanListReq, focusedState, activeState, focusTargetIdState, cardVisibleState, fullscreenState,
                                )()
                            }
                        }
                    }
                    // The right column takes the remaining width: the video preview, the name bar,
                    // then the guide or game card.
                    Column(Modifier.weight(1f).fillMaxHeight().padding(top = 14.dp, end = 2.dp)) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(Brush.verticalGradient(listOf(Color(0x2BC2DBFF), Color(0x0F7FB0FF))))
                                .border(BorderStroke(1.dp, Color(0x59A9D4FF)), RectangleShape)
                                .padding(8.dp)
                        ) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(16f / 9f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFF0E0719))
                                    .then(
                                        if (isTouchUi() && active != null) {
                                            // On touch devices, tapping the preview while a
                                            // channel plays opens fullscreen with the info card
                                            // showing. On TV the preview cannot be clicked.
                                            Modifier.clickable {
                                                cardVisible = true
                                                fullscreen = true
                                            }
                                        } else {
                                            Modifier
                                        }
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The live video is shown whenever a channel is active, even if
                                // focus is on a different row. Without an active channel, a prompt
                                // or the focused channel's logo is shown.
                                if (active != null) {
                                    LivePlayerView(exo, Modifier.fillMaxSize())
                                    PlayerStatusOverlay(playerState, true, Modifier.align(Alignment.Center))
                                } else if (shown == null) {
                                    Text(LocalStrings.current.selectChannel, color = T.txtDim, fontSize = 13.sp)
                                } else {
                                    ChannelLogo(shown.logo, shown.name, Modifier.fillMaxSize(0.7f))
                                }
                                // The badge with the channel name appears only while a channel is
                                // active, at the bottom-left of the video.
                                active?.let { ch ->
                                    Row(
                                        Modifier
                                            .align(Alignment.BottomStart)
                                            .padding(8.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0xCC000000))
                                            .padding(horizontal = 8.dp, vertical = 5.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            "\u25cf No Ar",
                                            color = T.orange,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Black,
                                            letterSpacing = 1.sp,
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            ch.name,
                                            color = T.white,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(Brush.verticalGradient(listOf(Color(0x2BC2DBFF), Color(0x0F7FB0FF))))
                                .border(BorderStroke(1.dp, Color(0x59A9D4FF)), RectangleShape)
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                        ) {
                            // The name bar shows the previewed channel, which may differ from the
                            // one playing.
                            Text(
                                shown?.name ?: LocalStrings.current.selectChannel,
                                color = T.white,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        val gamesCategoryId = app.gamesCategoryId
                        // A channel that carries a known game shows the game card instead of the guide.
                        val match = remember(shown?.id, app.gameMatches) {
                            // First looks for the channel in the game list from AppState. Failing
                            // that, a channel in the games category is parsed on its own with
                            // GamesParser, and the first result is used. A null result means the
                            // guide is shown.
                            shown?.let { ch -> app.gameMatches.firstOrNull { m -> m.channels.any { it.id == ch.id } } }
                                ?: shown?.takeIf { it.categoryId != null && it.categoryId == gamesCategoryId }
                                    ?.let { GamesParser.parse(listOf(it)).firstOrNull() }
                        }
                        if (match == null) {
                            Column(
                                Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .focusGroup()
                                    .focusProperties {
                                        // Pressing Left from anywhere in the guide sends focus to
                                        // the channel list. Other directions leave the group
                                        // normally.
                                        exit = { direction ->
                                            if (direction == FocusDirection.Left) chanListReq else FocusRequester.Default
                                        }
                                    }
                                    .verticalScroll(rememberScrollState())
                            ) {
                                // The on-air entry covers now with start inclusive and end
                                // exclusive. Upcoming entries are those that start strictly after
                                // now, so finished entries are dropped.
                                val current = epg.firstOrNull { it.start <= now && now < it.end }
                                val upcoming = epg.filter { it.start > now }
                                // The "no guide" text appears only when a channel is shown. With
                                // no channel and no entries the column stays blank.
                                if (shown != null && epg.isEmpty()) {
                                    Text(
                                        LocalStrings.current.noGuideEpg,
                                        modifier = Modifier.padding(4.dp),
                                        color = T.txtDim,
                                        fontSize = 13.sp,
                                    )
                                } else {
                                    // Only one card carries epgFirstReq: the on-air card, or the
                                    // first upcoming card when nothing is on air.
                                    current?.let { entry ->
                                        EpgCard(entry, now, true, Modifier.focusRequester(epgFirstReq)) { openEntry = entry }
                                    }
                                    upcoming.forEachIndexed { index, entry ->
                                        EpgCard(
                                            entry,
                                            now,
                                            false,
                                            if (current == null && index == 0) Modifier.focusRequester(epgFirstReq) else Modifier,
                                        ) { openEntry = entry }
                                    }
                                }
                                Spacer(Modifier.height(12.dp))
                            }
                        } else {
                            // Shown instead of the guide when the previewed channel matched a
                            // game. The extra details come from AppState, keyed by the match's
                            // key.
                            GameInfoCard(
                                match,
                                app.gameCrests,
                                now,
                                app.gameEnrich[match.key],
                                app.gamesListIsYesterday,
                                Modifier.weight(1f).fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }

        // Fullscreen needs an active channel. If fullscreen is set with nothing active, neither
        // layer is drawn and only the background shows.
        if (fullscreen && active != null) {
            // The enclosing condition ensures active is non-null for this composition.
            val ch = active!!
            val fav = app.isFav(FavoriteKind.LIVE, ch.id)
            val rootReq = remember { FocusRequester() }
            // Selected button on the info card: 0 is the favourite pill and 1 is the back pill.
            // Left and Right switch between them.
            var cardFocus by remember { mutableStateOf(0) }
            // Time of the last interaction with the card. Keys, taps and favourite toggles reset
            // it, and it drives the auto-hide effect below.
            val cardShownAtState = remember { mutableStateOf(System.currentTimeMillis()) }
            var cardShownAt by cardShownAtState
            // Gives the fullscreen box focus shortly after it appears, so D-pad keys reach its
            // onKeyEvent handler.
            LaunchedEffect(fullscreen) {
                delay(60L)
                runCatching { rootReq.requestFocus() }
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .focusRequester(rootReq)
                    .focusable()
                    .then(
                        if (isTouchUi()) {
                            // On touch devices each tap toggles the card. Showing it also restarts
                            // the hide timer.
                            Modifier.pointerInput(Unit) {
                                detectTapGestures(onTap = {
                                    if (cardVisible) {
                                        cardVisible = false
                                    } else {
                                        cardVisible = true
                                        cardShownAt = System.currentTimeMillis()
                                    }
                                })
                            }
                        } else {
                            Modifier
                        }
                    )
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown || event.key == Key.Back) return@onKeyEvent false
                        // Only key-down events are handled, and Back is passed through to the
                        // screen's BackHandler. The first key while the card is hidden only shows
                        // the card and is consumed.
                        if (!cardVisible) {
                            cardVisible = true
                            cardShownAt = System.currentTimeMillis()
                            return@onKeyEvent true
                        }
                        // Any key while the card is up counts as activity and postpones auto-hide,
                        // including keys that are not consumed.
                        cardShownAt = System.currentTimeMillis()
                        when (event.key) {
                            // Left and Right only move the highlight between the two pills. OK
                            // then acts on the highlighted one.
                            Key.DirectionLeft -> {
                                cardFocus = 0
                                true
                            }
                            Key.DirectionRight -> {
                                cardFocus = 1
                                true
                            }
                            Key.DirectionCenter, Key.Enter -> {
                                // On the favourite pill, OK toggles the favourite and stamps
                                // cardShownAtState, so the card stays up. On the back pill, OK
                                // only hides the card; it does not leave fullscreen.
                                if (cardFocus == 0) toggleFavoriteChannel(app, ch, cardShownAtState) else cardVisible = false
                                true
                            }
                            else -> false
                        }
                    }
            ) {
                LivePlayerView(exo, Modifier.fillMaxSize())
                PlayerStatusOverlay(playerState, false, Modifier.align(Alignment.Center))
                // The card repeats the on-air lookup with the same start-inclusive, end-exclusive
                // rule as the guide column.
                if (cardVisible) {
                    val current = epg.firstOrNull { it.start <= now && now < it.end }
                    // Fraction of the programme elapsed, clamped to 0..1. For example, start 1000,
                    // end 5000 and now 2000 give 1000/4000 = 0.25. A zero-length or inverted
                    // programme gives 0.
                    val progress = if (current != null && current.end > current.start) {
                        ((now - current.start).toFloat() / (current.end - current.start)).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    Column(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .background(Color(0xE6120A1E))
                            .padding(horizontal = 28.dp, vertical = 18.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Box(
                                Modifier
                                    .width(72.dp)
                                    .height(48.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFF0E0719)),
                                contentAlignment = Alignment.Center,
                            ) {
                                ChannelLogo(ch.logo, ch.name, Modifier.fillMaxSize(0.85f))
                            }
                            Column(Modifier.weight(1f)) {
                                Text(
                                    LocalStrings.current.liveDot,
                                    color = T.orange,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    ch.name,
                                    color = T.white,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // Without an on-air entry, the time range and bar give way to the "no
                        // guide" text.
                        if (current != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${fmtClock(current.start)} \u2013 ${fmtClock(current.end)}",
                                    color = T.orange,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    current.title,
                                    color = T.white,
                                    fontSize = 14.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(Color(0x33FFFFFF))
                            ) {
                                Box(
                                    Modifier
                                        .fillMaxWidth(progress)
                                        .height(4.dp)
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(T.orange)
                                )
                            }
                        } else {
                            Text(LocalStrings.current.noGuideEpg, color = T.txtDim, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(14.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Tap handlers are attached only on touch devices. On TV, the pills
                            // only show the cardFocus highlight, and the key handler above
                            // performs the action.
                            PillBtn(
                                if (fav) LocalStrings.current.favedPill else LocalStrings.current.fav,
                                cardFocus == 0,
                                if (isTouchUi()) {
                                    { toggleFavoriteChannel(app, ch, cardShownAtState) }
                                } else {
                                    null
                                },
                            )
                            // On touch devices this pill leaves fullscreen directly. On TV, OK on
                            // this pill only hides the card.
                            PillBtn(
                                LocalStrings.current.back,
                                cardFocus == 1,
                                if (isTouchUi()) {
                                    { fullscreen = false }
                                } else {
                                    null
                                },
                            )
                        }
                        Text(
                            LocalStrings.current.liveNavHint,
                            modifier = Modifier.padding(top = 8.dp),
                            color = T.txtDim,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
            // Hide the info card after it has been shown for a while.
            LaunchedEffect(cardVisible, cardShownAt) {
                // Each change to cardShownAt restarts this effect, so the card hides 10 seconds
                // after the last activity. For example, shown at 0 and a key at 4000 ms means it
                // hides at about 14000 ms. The 9900 ms check guards against a run that was not
                // restarted in time.
                if (!cardVisible) return@LaunchedEffect
                delay(10000L)
                if (System.currentTimeMillis() - cardShownAt >= 9900L) {
                    cardVisible = false
                }
            }
        }

        // The on-screen back button exists only in the browse layout. In fullscreen, Back is
        // handled by BackHandler.
        if (!fullscreen) {
            MobileBackButton(onBack)
        }

        pinCat?.let { cat ->
            PinModal(
                app.parentalPin,
                onSuccess = {
                    app.unlockCat(cat)
                    pinCat = null
                    scope.launch {
                        // After the PIN modal closes, focus goes back to the category column after
                        // a short pause.
                        delay(80L)
                        runCatching { catReq.requestFocus() }
                    }
                },
                onDismiss = { pinCat = null },
            )
        }

        openEntry?.let { entry ->
            EpgModal(
                entry,
                now,
                {
                    // Closing the modal sets epgReturnFocus, and the effect keyed on it puts focus
                    // back on the first guide card.
                    openEntry = null
                    epgReturnFocus = true
                },
                { showReminderToast(shown, context, entry, app, openEntryState, epgReturnFocusState) },
            )
        }
    }
}

/**
 * Each of these helpers only reads or writes the value of the state holder it is given. Which
 * screen value it touches depends on the holder passed in, not on the helper's name.
 */
private fun categoriesOf(state: MutableState<List<Category>>) = state.value
internal fun selectedCategoryId(state: MutableState<String>) = state.value
internal fun channelsOf(state: MutableState<List<LiveChannel>>) = state.value
private fun isLoading(state: MutableState<Boolean>) = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun selectedChannel(state: MutableState<LiveChannel?>) = state.value
internal fun playingChannel(state: MutableState<LiveChannel?>) = state.value
internal fun epgEntriesOf(state: MutableState<List<EpgEntry>>) = state.value
private fun isMenuOpen(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isPinPrompted(state: MutableState<Boolean>) = state.value
internal fun setPinPrompted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingCategory(state: MutableState<String?>) = state.value
private fun selectedEpg(state: MutableState<EpgEntry?>) = state.value
private fun isReminderOpen(state: MutableState<Boolean>) = state.value
private fun setReminderOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun lastInteraction(state: MutableState<Long>) = state.value
private fun setLastInteraction(state: MutableState<Long>, value: Long) { state.value = value }
private fun isOverlayVisible(state: MutableState<Boolean>) = state.value
private fun setOverlayVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun pendingChannelId(state: MutableState<String?>) = state.value
private fun setPendingChannelId(state: MutableState<String?>, id: String?) { state.value = id }
private fun setCurrentChannel(state: MutableState<LiveChannel?>, ch: LiveChannel) { state.value = ch }
private fun setSelectedEpg(state: MutableState<EpgEntry?>, e: EpgEntry?) { state.value = e }
private fun setPendingCategory(state: MutableState<String?>, id: String?) { state.value = id }
/**
 * True only for a non-null id that AppState marks as parental-controlled and that has not been
 * unlocked.
 */
internal fun isLiveLocked(state: AppState, id: String?) = id != null && state.isParentalLive(id) && !state.isUnlocked(id)
private fun localError(state: MutableState<String?>) = state.value
private fun playerState(state: MutableState<ResilientPlayer.State>) = state.value
private fun setPlayerState(state: MutableState<ResilientPlayer.State>, s: ResilientPlayer.State) { state.value = s }
/**
 * Attaches ResilientPlayer's reconnect listener, which writes each new state into the given
 * holder, and keeps the view awake. On dispose it closes the wake handle and removes the listener,
 * but does not release the player.
 */
private fun DisposableEffectScope.attachPlayer(
    player: ExoPlayer,
    view: View,
    state: MutableState<ResilientPlayer.State>,
): DisposableEffectResult {
    // The value returned by attach is removed as a player listener on dispose, so it must be the
    // listener that was added.
    val reconnect = ResilientPlayer.attach(player, true) { s -> setPlayerState(state, s) }
    val keepAwake = ResilientPlayer.keepAwake(view, player)
    return onDispose {
        keepAwake.close()
        player.removeListener(reconnect)
    }
}
// Back closes the PIN prompt first, then the menu (restoring the playing channel), else falls back.
private fun handleBack(
    fallback: () -> Unit,
    menuOpen: MutableState<Boolean>,
    pinPrompted: MutableState<Boolean>,
    playing: MutableState<LiveChannel?>,
    pendingId: MutableState<String?>,
) = when {
    // The first Back with both the menu and the PIN prompt open closes only the prompt. The next
    // Back closes the menu.
    isMenuOpen(menuOpen) && isPinPrompted(pinPrompted) -> setPinPrompted(pinPrompted, false)
    isMenuOpen(menuOpen) -> {
        setMenuOpen(menuOpen, false)
        // Making the playing channel's id the pending target lets the list return focus to that
        // channel after the menu closes.
        setPendingChannelId(pendingId, playingChannel(playing)?.id)
    }
    else -> fallback()
}
/**
 * Marks the channel as playing, adds it to the recents, then loads and starts its stream. Load
 * errors are swallowed, so the channel stays marked as playing even if the stream failed to start.
 */
private fun playActive(
    appState: AppState,
    playing: MutableState<LiveChannel?>,
    player: ExoPlayer,
    channel: LiveChannel,
) { setCurrentChannel(playing, channel); appState.addRecent(channel); runCatching {
    // setMediaItem replaces whatever was playing, and prepare must come before playback can start.
    player.setMediaItem(MediaItem.fromUri(channel.streamUrl))
    player.prepare()
    player.playWhenReady = true
} }
// OK on the channel already playing goes fullscreen instead of restarting playback.
internal fun onChannelOk(
    playing: MutableState<LiveChannel?>,
    cardVisible: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    appState: AppState,
    player: ExoPlayer,
    channel: LiveChannel,
) = if (playingChannel(playing)?.id == channel.id) {
    // Fullscreen opens with the info card shown.
    setPinPrompted(cardVisible, true)
    setMenuOpen(fullscreen, true)
} else playActive(appState, playing, player, channel)
/**
 * Both variants store the chosen entry in the same holder; non-null selects it and null clears it.
 */
private fun pickEpgEntry(entry: EpgEntry, selected: MutableState<EpgEntry?>) { setSelectedEpg(selected, entry) }
private fun pickEpgEntryFromRow(entry: EpgEntry, selected: MutableState<EpgEntry?>) { setSelectedEpg(selected, entry) }
/**
 * Reads and writes an integer index held in state.
 */
internal fun focusedIndex(state: MutableState<Int>) = state.value
internal fun setFocusedIndex(state: MutableState<Int>, i: Int) { state.value = i }
private fun lastFavToggle(state: MutableState<Long>) = state.value
internal fun setLastFavToggle(state: MutableState<Long>, value: Long) { state.value = value }
/**
 * Toggles the channel as a LIVE favourite, with its name, logo and stream URL. It then stamps the
 * current time into lastTap; in the fullscreen card that holder is cardShownAtState, which
 * restarts the hide timer.
 */
private fun toggleFavoriteChannel(
    appState: AppState,
    channel: LiveChannel,
    lastTap: MutableState<Long>,
) { appState.toggleFav(Favorite(FavoriteKind.LIVE, channel.id, channel.name, channel.logo, channel.streamUrl))
      setLastFavToggle(lastTap, System.currentTimeMillis()) }
/**
 * Unlocks the category in AppState, clears the pending category holder, then requests focus on the
 * given requester from a new coroutine.
 */
private fun unlockCategory(
    appState: AppState,
    categoryId: String,
    scope: CoroutineScope,
    pending: MutableState<String?>,
    requester: FocusRequester,
) { appState.unlockCat(categoryId)
      setPendingCategory(pending, null)
      scope.launch { requester.requestFocus() } }
/**
 * Schedules a reminder for the entry on the given channel if there is one, and shows a short toast
 * naming the entry's title. It then clears the selected entry, which closes the modal, and sets
 * epgReturnFocus so focus returns to the guide.
 */
private fun showReminderToast(
    channel: LiveChannel?,
    context: Context,
    entry: EpgEntry,
    appState: AppState,
    selected: MutableState<EpgEntry?>,
    epgReturnFocus: MutableState<Boolean>,
) { channel?.let { appState.scheduleReminder(it, entry) }
      // The toast text is a fixed string with the entry title inserted; it is not taken from
      // LocalStrings.
      Toast.makeText(context, "“${entry.title}” agendado · avisaremos 5 min antes", Toast.LENGTH_SHORT).show()
      setSelectedEpg(selected, null)
      // Here the holder passed in is the screen's epgReturnFocus flag, so this triggers the guide
      // refocus effect.
      setReminderOpen(epgReturnFocus, true) }
/**
 * Hosts a media3 PlayerView inside Compose. The view is created once by the factory, and update
 * reattaches the given player on every recomposition.
 */
@Composable
private fun LivePlayerView(player: ExoPlayer, modifier: Modifier) {
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { useController = false
            isFocusable = false
            isFocusableInTouchMode = false
            // The built-in controls are off and the view and all its children refuse focus, so
            // D-pad focus stays in the Compose tree and the video never takes a key press.
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS } },
        modifier = modifier,
        update = { it.player = player },
    )
}

/** Plays [url] in a player of its own while it stays in composition. */
@Composable
private fun PlayerView(url: String, modifier: Modifier) {
    val context = LocalContext.current
    // Keyed on the URL, so a new URL builds a new player that starts playing at once.
    val player = remember(url) {
        ResilientPlayer.build(context).apply { setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true }
    }
    // Keyed on the player: when the URL changes or the view leaves composition, the old player is
    // released.
    DisposableEffect(player) { onDispose { player.release() } }
    LivePlayerView(player, modifier)
}

/*
 * Draws one programme entry with its time range, title, description and a
 * progress bar for the entry that is on air.
 */
@Composable
private fun EpgCard(
    entry: EpgEntry,
    nowMs: Long,
    isNow: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Focus state of the card. It drives both the background and the border.
    var highlighted by remember { mutableStateOf(false) }
    // Progress is computed only for the on-air card with a positive duration. For example, a
    // programme from 10:00 to 11:00 with now at 10:15 gives 0.25.
    val progress = if (isNow && entry.end > entry.start) {
        ((nowMs - entry.start).toFloat() / (entry.end - entry.start).toFloat())
            .coerceIn(0f, 1f)
    } else 0f
    // Focus wins over the on-air styling, so a focused on-air card looks like any other focused
    // card.
    val bg = when {
        highlighted -> Brush.verticalGradient(listOf(Color(0x59CFE3FF), Color(0x1A7FB0FF)))
        isNow -> Brush.verticalGradient(listOf(Color(0x40AFD0FF), Color(0x167FB0FF)))
        else  -> Brush.verticalGradient(listOf(Color(0x24C2DBFF), Color(0x0C7FB0FF)))
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(bg)
            .border(
                BorderStroke(
                    if (highlighted) 2.dp else 1.dp,
                    if (highlighted) T.orange else Color(0x59A9D4FF)
                ),
                RectangleShape
            )
            .onFocusChanged { highlighted = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "${fmtClock(entry.start)} – ${fmtClock(entry.end)}",
                color = if (isNow) T.orange else T.txtMut,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // The on-air badge follows the isNow flag passed in, not the entry times.
            if (isNow) {
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(T.orange)
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                ) {
                    Text(LocalStrings.current.nowBadge,
                        color = Color(0xFF14091F), fontSize = 8.sp,
                        fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = entry.title,
            color = if (isNow) T.white else T.txt,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The description is shown only when it is present and not blank, limited to two lines.
        if (!entry.description.isNullOrBlank()) {
            Text(
                text = entry.description,
                color = T.txtDim,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
        // The bar is hidden at exactly 0 progress, including at the programme's very start.
        if (isNow && progress > 0f) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0x33FFFFFF))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(T.orange)
                )
            }
        }
    }
}

/**
 * Video box with a gradient header showing the channel name, a fullscreen toggle and a back
 * button. Sizes and padding grow when isFullscreen is true.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun PlayerBox(
    conn: IptvConfig,
    chName: String,
    streamId: Int,
    streamUrl: String,
    isFullscreen: Boolean,
    onToggleFs: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.background(Color.Black)) {
        // A blank URL leaves the black background without creating a player. Any other URL uses
        // the composable PlayerView, which owns and releases its own player.
        if (streamUrl.isNotBlank()) {
            PlayerView(streamUrl, Modifier.fillMaxSize())
        }

        // The header is drawn over the video, fading from near-black at the top to transparent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(0.9f), Color.Transparent)))
                .padding(if (isFullscreen) 24.dp else 10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("● ${stringResource(R.string.playing_now)}",
                        color = T.orange,
                        fontSize = if (isFullscreen) 12.sp else 9.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                    Text(chName,
                        color = Color.White,
                        fontSize = if (isFullscreen) 28.sp else 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons only call the callbacks passed in. Switching fullscreen mode is
                    // up to the caller.
                    Button(onClick = onToggleFs,
                        colors = ButtonDefaults.colors(
                            containerColor = Color.Black.copy(0.6f),
                            focusedContainerColor = T.orange,
                            focusedContentColor = Color(0xFF080A0F))) {
                        Text(if (isFullscreen) "⊟ Exit" else "⛶ Fullscreen",
                            fontSize = if (isFullscreen) 14.sp else 10.sp)
                    }
                    Button(onClick = onBack,
                        colors = ButtonDefaults.colors(
                            containerColor = Color.Black.copy(0.6f),
                            focusedContainerColor = Color(0xFFFFF3D7),
                            focusedContentColor = Color(0xFF080A0F))) {
                        Text("✕ " + (LocalStrings.current.back),
                            fontSize = if (isFullscreen) 14.sp else 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Square icon button with a gradient and border, clickable through the given callback.
 */
@Composable
private fun CmBtn(icon: String, modifier: Modifier = Modifier,
                  onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(listOf(Color(0x24FFF3D7), Color(0x08FFF3D7))))
            .border(
                BorderStroke(1.dp, Color(0x2EFFF3D7)),
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(icon, color = T.txtMut, fontSize = 17.sp)
    }
}

/**
 * Pill chip whose gradient, border and text colour switch on the active flag.
 */
@Composable
private fun CmChip(text: String, active: Boolean,
                   modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(
                when {
                    active -> Brush.verticalGradient(listOf(Color(0xF2C8643F), Color(0xD9AF3B2C)))
                    else -> Brush.verticalGradient(listOf(Color(0x38FFF3D7), Color(0x12FFF3D7)))
                }
            )
            .border(
                BorderStroke(1.dp, if (active) Color(0xFFC8643F) else Color(0x66FFF3D7)),
                RoundedCornerShape(11.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (active) Color(0xFFC15A3F) else T.txt,
            fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.0.sp)
    }
}

/**
 * Detail modal for an EPG entry. Shows progress while the entry is on air and offers
 * scheduling for entries that have not started yet.
 */
@Composable
private fun EpgModal(
    entry: EpgEntry,
    nowMs: Long,
    onClose: () -> Unit,
    onSchedule: () -> Unit,
) {
    // The range excludes the end, so at exactly the end time the entry is no longer on air. An
    // entry is upcoming only if it starts strictly after now.
    val onAir = nowMs in entry.start until entry.end
    val upcoming = entry.start > nowMs
    val progress = if (onAir && entry.end > entry.start) {
        ((nowMs - entry.start).toFloat() / (entry.end - entry.start)).coerceIn(0f, 1f)
    } else 0f
    val closeFocus = remember { FocusRequester() }
    // While the modal is composed, its BackHandler is registered after the screen's and receives
    // Back first, so Back only closes the modal.
    BackHandler { onClose() }
    // Focus goes to Close when the modal opens, so OK never triggers scheduling by accident.
    LaunchedEffect(Unit) { runCatching { closeFocus.requestFocus() } }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC0A0614)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(580.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(T.panel)
                .border(BorderStroke(1.dp, Color(0x59A9D4FF)), RoundedCornerShape(16.dp))
                .padding(28.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${fmtClock(entry.start)} – ${fmtClock(entry.end)}",
                    color = T.orange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (onAir) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        LocalStrings.current.onAirDot,
                        color = T.orange,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(entry.title, color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (!entry.description.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    entry.description,
                    color = T.txtMut,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
            if (onAir && progress > 0f) {
                Spacer(Modifier.height(18.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0x33FFFFFF)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(progress)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(T.orange),
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                FocusButton(LocalStrings.current.close, onClick = onClose, focusRequester = closeFocus)
                // Scheduling is offered only for programmes that have not started yet.
                if (upcoming) {
                    FocusButton(LocalStrings.current.schedule, onClick = onSchedule)
                }
            }
        }
    }
}

// One channel line with focus and live styling, a logo, a name,
// an optional favourite star and an optional pulsing live dot.
@Composable
fun ChannelRow(
    channel: LiveChannel,
    isSelected: Boolean,
    isLive: Boolean,
    isFavorite: Boolean = false,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    // Set from the row's own focus events. It drives the scale, background, border and text
    // colour.
    var focused by remember { mutableStateOf(false) }

    // 0 when unfocused, springs to 1 on focus
    val slide = animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 400f),
        label = "fwd"
    )

    val shape = RectangleShape

        // While focused the row draws above its neighbours, so its 3% growth is not hidden under
        // adjacent rows.
        Row(
            modifier = modifier
                .zIndex(if (focused) 1f else 0f)

                // grows slightly while focused, clipped to the row shape
                .graphicsLayer {
                    this.shape = shape
                    clip = true
                    scaleX = 1f + 0.03f * slide.value
                    scaleY = 1f + 0.03f * slide.value
                }
                .fillMaxWidth()
                .background(
                    when {
                        // Focus styling takes priority over the live styling.
                        focused  -> Brush.verticalGradient(listOf(Color(0x66CFE3FF), Color(0x1F7FB0FF)))
                        isLive   -> Brush.verticalGradient(listOf(Color(0x3AAFD0FF), Color(0x167FB0FF)))
                        else     -> Brush.verticalGradient(listOf(Color(0x2BC2DBFF), Color(0x0F7FB0FF)))
                    }
                )
                .border(
                    BorderStroke(if (focused) 2.dp else 1.dp, if (focused) T.orange else Color(0x59A9D4FF)),
                    shape
                )
                .onFocusChanged {
                    // onFocus fires only when focus is gained, not when it is lost.
                    focused = it.isFocused
                    if (it.isFocused) onFocus()
                }
                .clickable { onClick() }
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Logo box
            Box(
                modifier = Modifier.width(52.dp).height(38.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0E0719)), contentAlignment = Alignment.Center
            ) {
                ChannelLogo(channel.logo, channel.name, Modifier.fillMaxSize())
            }

            Text(
                channel.name, modifier = Modifier.weight(1f), fontSize = 14.sp,
                color = if (focused) T.white else T.txt,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
           // The star and the pulsing dot are independent, so a row can show both.
           if (isFavorite) {
               Text(
                "\u2605", fontSize = 13.sp, color = T.orange
            )
           }
            // The dot is added only for the row whose isLive flag is true.
            if (isLive) PulsingDot()
        }
    }

/**
 * Pill label whose highlight comes from on. It is clickable only when a handler is given; without
 * one, another component must perform the action.
 */
@Composable
private fun PillBtn(t: String, on: Boolean, onClick: (() -> Unit)? = null) {
    Box(Modifier.clip(RoundedCornerShape(12.dp))
        .background(if (on) T.orange else T.card)
        .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
        .padding(horizontal = 22.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(t, color = if (on) T.white else T.txt, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Formats epoch milliseconds as 24-hour hours and minutes in the device's default time zone. A new
 * formatter is built on each call.
 */
private fun fmtClock(ms: Long) = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))

/** Up to two initials of a channel name, e.g. "Canal Brasil" gives "CB". */
private fun initials(name: String) = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()

/**
 * Card-style channel entry. It shows the logo or, when there is none, the channel's initials.
 * isPlaying, isFavorite and isSelected are accepted but not drawn here.
 */
@Composable
internal fun ChannelTile(
    channel: LiveChannel,
    isPlaying: Boolean,
    isFavorite: Boolean,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    val name = channel.name
    val logo = channel.logo
    // One interaction source is shared by focusable and clickable, and indication is null, so the
    // focus border is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val focused = remember { mutableStateOf(false) }
    val focusProgress by animateFloatAsState(targetValue = if (focused.value) 1f else 0f, animationSpec = tween(160), label = "s")
    // Focused rows grow, tilt back and cast a shadow
    Row(modifier.fillMaxWidth().padding(5.dp).graphicsLayer {
        // At full focus the tile scales to 1.03 wide and 1.14 tall and tilts back 4 degrees. The
        // camera distance is scaled by density so the tilt looks the same on any screen density.
        scaleX = 1f + (0.03f * focusProgress); scaleY = 1f + (0.14f * focusProgress); cameraDistance = 16f * density
        rotationX = -4f * focusProgress; shadowElevation = 24f * focusProgress; shape = RoundedCornerShape(15.dp); clip = false
    }.onFocusChanged { if (it.isFocused) { focused.value = true; onFocus() } else focused.value = false }
        .clip(RoundedCornerShape(15.dp))
        .background(if (focused.value) T.elevated else T.card)
        .then(if (focused.value) Modifier.border(2.dp, T.orange, RoundedCornerShape(15.dp)) else Modifier)
        .focusable(interactionSource = interaction).clickable(interactionSource = interaction, indication = null) { onClick() }
        .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(50.dp).clip(RoundedCornerShape(10.dp)).background(T.surface),
            contentAlignment = Alignment.Center) {
            // An empty or null logo falls back to the initials. A name with no non-blank words
            // gives empty text.
            if (!logo.isNullOrEmpty()) {
                AsyncImage(model = logo, contentDescription = null, contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().padding(4.dp))
            } else Text(initials(name), color = T.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.fillMaxWidth()) {
            Text(name, color = if (focused.value) T.orangeLight else T.txt, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
