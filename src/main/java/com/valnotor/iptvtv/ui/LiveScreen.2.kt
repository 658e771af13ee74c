package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.EpgEntry
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.GamesParser
import com.valnotor.iptvtv.data.LiveChannel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun LiveScreen(
    app: AppState,
    onPlay: (PlayRequest) -> Unit,
    onBack: () -> Unit,
) {
    // Without a repository nothing is composed and no player is created.
    val repo = app.repo ?: return
    val context = LocalContext.current

    var realCats by remember { mutableStateOf<List<Category>>(emptyList()) }
    var activeCatId by remember { mutableStateOf<String?>(null) }
    var channels by remember { mutableStateOf<List<LiveChannel>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var focused by remember { mutableStateOf<LiveChannel?>(null) }
    var active by remember { mutableStateOf<LiveChannel?>(null) }
    var epg by remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    var fullscreen by remember { mutableStateOf(false) }
    var cardVisible by remember { mutableStateOf(false) }
    var pinCat by remember { mutableStateOf<String?>(null) }       // category waiting for the parental PIN
    var openEntry by remember { mutableStateOf<EpgEntry?>(null) }  // programme shown in the EPG modal
    var epgReturnFocus by remember { mutableStateOf(false) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    val catReq = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val chanReq = remember { FocusRequester() }
    val chanListReq = remember { FocusRequester() }
    val epgFirstReq = remember { FocusRequester() }
    var didFocus by remember { mutableStateOf(false) }
    var focusTargetId by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val strings = LocalStrings.current
    // Synthetic "continue" and "favorites" categories come before the real ones.
    val cats = remember(realCats, strings.lang) {
        listOf(
            Category("__cont__", strings.catContinue, ContentKind.LIVE),
            Category("__fav__", strings.catFavorites, ContentKind.LIVE),
        ) + realCats
    }
    var nodeIp by remember { mutableStateOf<String?>(null) }
    val view = LocalView.current
    // Built once for the screen and left paused until a channel is chosen. The callback records
    // the node address that the quality reports include.
    val exo = remember {
        ResilientPlayer.build(context) { ip, _ -> nodeIp = ip }
            .apply { playWhenReady = false }
    }
    var playerState by remember { mutableStateOf(ResilientPlayer.State()) }

    // A null id is never locked. A category unlocked with the PIN stays open even if it is marked
    // as locked.
    fun locked(catId: String?): Boolean =
        catId != null && app.isCategoryLocked(ContentKind.LIVE, catId) && catId !in app.unlockedCats

    DisposableEffect(Unit) {
        val stopObserving = ResilientPlayer.observe(exo) { playerState = it }
        view.keepScreenOn = true
        // Observation stops before release so no state update arrives from a released player. The
        // screen may turn off again once this screen leaves.
        onDispose {
            stopObserving()
            view.keepScreenOn = false
            exo.release()
        }
    }

    // Reports only when reconnecting turns true. The change back to false makes the effect run
    // again, but it does nothing.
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
        // Switching channel within 10 s cancels this, so only a channel watched for 10 s is
        // reported. nodeIp is read after the wait, so it is the node in use at that moment.
        delay(10000L)
        app.reportQuality("play", ch, nodeIp, ResilientPlayer.networkType(context), ResilientPlayer.metrics(exo))
    }

    BackHandler {
        if (fullscreen) {
            fullscreen = false
            cardVisible = false
            // Leaving fullscreen makes the playing channel the focus target, so the list scrolls
            // back to it and focuses it.
            focusTargetId = active?.id
        } else {
            onBack()
        }
    }

    // Scroll to and focus the channel that should receive focus once it is in the list.
    LaunchedEffect(focusTargetId, fullscreen, channels) {
        // The effect runs again whenever the channel list changes, so a target id missing from the
        // current list stays pending until a list containing it arrives. Nothing happens in
        // fullscreen; the target waits until the list is visible again.
        val id = focusTargetId ?: return@LaunchedEffect
        if (fullscreen) return@LaunchedEffect
        val index = channels.indexOfFirst { it.id == id }
        if (index < 0) return@LaunchedEffect
        // The first wait lets the new list compose before scrolling. The second lets the target
        // row attach chanReq after the scroll. requestFocus throws if the requester is not
        // attached, hence runCatching.
        delay(60L)
        runCatching { listState.scrollToItem(index) }
        delay(50L)
        runCatching { chanReq.requestFocus() }
        // Cleared only after a scroll and focus attempt, so the target is used once.
        focusTargetId = null
    }

    // The 80 ms wait lets the modal leave composition before the guide card asks for focus.
    LaunchedEffect(epgReturnFocus) {
        if (!epgReturnFocus) return@LaunchedEffect
        delay(80L)
        runCatching { epgFirstReq.requestFocus() }
        epgReturnFocus = false
    }

    // Runs again when kids mode changes, so the visible categories are filtered again.
    LaunchedEffect(app.kidsMode) {
        realCats = app.kidsVisibleCats(ContentKind.LIVE, repo.categories(ContentKind.LIVE))
        // A pending game sets its own category and focus target, so restoring the last category
        // here would override it.
        if (app.pendingGameChannel == null) {
            activeCatId = app.lastCategory[ContentKind.LIVE] ?: "__cont__"
            val lastLiveChannelId = app.lastLiveChannelId
            if (lastLiveChannelId != null) {
                focusTargetId = lastLiveChannelId
            }
        }
    }

    LaunchedEffect(app.categorySeq, realCats) {
        // Waits for real categories because the resolver chooses among them. The pending request
        // is cleared only when it resolved to an id.
        if (realCats.isNotEmpty()) {
            val id = app.resolveCategoryId(ContentKind.LIVE, realCats)
            if (id != null) {
                activeCatId = id
                app.clearPendingCategory()
            }
        }
    }

    // A game picked elsewhere: select it in the list and start it in the preview.
    LaunchedEffect(app.pendingGameChannel) {
        // The game plays in the preview, not fullscreen, and its row becomes the focus target so
        // the list scrolls to it. When the channel has no category id, the games category is
        // selected instead.
        val ch = app.pendingGameChannel ?: return@LaunchedEffect
        focusTargetId = ch.id
        focused = ch
        active = ch
        app.lastLiveChannelId = ch.id
        val categoryId = ch.categoryId ?: app.gamesCategoryId
        if (categoryId != null) {
            activeCatId = categoryId
        }
        app.addRecent(ch)
        runCatching {
            exo.setMediaItem(MediaItem.fromUri(ch.streamUrl))
            exo.prepare()
            exo.playWhenReady = true
        }
        fullscreen = false
        // Consumed only after playback starts, so the request is handled once.
        app.consumeGamePlay()
    }

    LaunchedEffect(activeCatId, app.unlockedCats) {
        val cat = activeCatId ?: return@LaunchedEffect
        // The 180 ms wait lets a quick run of category changes load only the last one, because
        // each new activeCatId cancels the waiting effect. The effect is also keyed on
        // unlockedCats, so entering the PIN reloads a category that was blocked.
        delay(180L)
        when (cat) {
            "__cont__" -> {
                // Recents become LiveChannel with only id, name, logo and stream URL. A null name
                // or URL becomes an empty string, and there is no category id, so the
                // games-category fallback below never matches these rows.
                channels = app.recentChannels.map {
                    LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
                }
                loading = false
            }
            "__fav__" -> {
                channels = app.favorites.filter { it.kind == FavoriteKind.LIVE }.map {
                    LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
                }
                loading = false
            }
            else -> {
                // A locked category shows an empty list, and its channels are not fetched until it
                // is unlocked.
                if (locked(cat)) {
                    channels = emptyList()
                    loading = false
                    return@LaunchedEffect
                }
                loading = true
                channels = repo.liveChannels(cat)
                loading = false
            }
        }
    }

    // Keep the synthetic categories in sync with recents and favorites.
    LaunchedEffect(app.recentChannels, app.favorites) {
        when (activeCatId) {
            "__cont__" -> channels = app.recentChannels.map {
                LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
            }
            "__fav__" -> channels = app.favorites.filter { it.kind == FavoriteKind.LIVE }.map {
                LiveChannel(it.itemId, it.name ?: "", it.image, null, it.streamUrl ?: "", null, null)
            }
        }
    }

    LaunchedEffect(activeCatId) {
        val cat = activeCatId
        if (cat != null) {
            app.lastCategory[ContentKind.LIVE] = cat
        }
        // Changing category drops the focused channel so the guide falls back to the playing one.
        // A pending focus target or fullscreen keeps it.
        if (!fullscreen && focusTargetId == null) {
            focused = null
        }
        // Category focus is requested only once, on the first category set, and only if no channel
        // is waiting to be focused, so a restored last channel keeps the focus.
        if (!didFocus && activeCatId != null && focusTargetId == null) {
            didFocus = true
            runCatching { catReq.requestFocus() }
        }
    }

    // Keyed on ids rather than objects, so a changed channel instance with the same id does not
    // refetch. The guide is cleared at once so the previous channel's programmes are never shown
    // under a new one. The 350 ms wait means scrolling quickly through the list fetches only for
    // the row that focus stops on, because each new id cancels the pending fetch.
    LaunchedEffect(focused?.id, active?.id) {
        val ch = focused ?: active
        if (ch == null) {
            epg = emptyList()
            return@LaunchedEffect
        }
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
        while (true) {
            // The clock ticks every 20 s, so the current programme and the progress bar can lag a
            // boundary by up to 20 s.
            now = System.currentTimeMillis()
            delay(20000L)
        }
    }

    // Unlike a game, a play request opens fullscreen straight away with the info card hidden.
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

    // The guide, title and game card follow the remote's focus first and fall back to the playing
    // channel.
    val shown = focused ?: active

    Box(Modifier.fillMaxSize().background(T.bg0)) {
        if (!fullscreen) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = 10.dp, bottom = 2.dp)) {
                    Text(strings.dockLive, color = T.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Row(
                    Modifier.fillMaxSize().padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    CompositionLocalProvider(LocalBringIntoViewSpec provides centeredBringIntoView) {
                        LazyColumn(
                            modifier = Modifier.width(220.dp).fillMaxHeight().focusRequester(catReq),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            items(cats) { cat ->
                                FocusButton(cat.name) {
                                    // A locked category opens the PIN prompt instead of switching.
                                    // Clearing the list first keeps the old category's channels
                                    // from showing under the new one while it loads. Clicking the
                                    // open category again does nothing.
                                    if (locked(cat.id)) {
                                        pinCat = cat.id
                                    } else if (activeCatId != cat.id) {
                                        channels = emptyList()
                                        activeCatId = cat.id
                                    }
                                }
                            }
                        }
                    }
                    Box(Modifier.width(330.dp).fillMaxHeight().padding(start = 8.dp, end = 8.dp)) {
                        if (locked(activeCatId)) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("\ud83d\udd12", fontSize = 32.sp)
                                    FocusButton(LocalStrings.current.unlock) { pinCat = activeCatId }
                                }
                            }
                        } else if (loading) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = T.orange)
                            }
                        } else if (channels.isEmpty()) {
                            Text(
                                when (activeCatId) {
                                    "__cont__" -> LocalStrings.current.nothingWatchedYet
                                    "__fav__" -> LocalStrings.current.noFavChannel
                                    else -> LocalStrings.current.noChannels
                                },
                                modifier = Modifier.padding(16.dp),
                                color = T.txtDim,
                                fontSize = 13.sp,
                            )
                        } else {
                            CompositionLocalProvider(LocalBringIntoViewSpec provides centeredBringIntoView) {
                                LazyColumn(
                                    state = listState,
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    items(channels) { ch ->
                                        val isActive = ch.id == active?.id
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .then(if (ch.id == focusTargetId) Modifier.focusRequester(chanReq) else Modifier)
                                                .then(if (ch.id == (focused ?: active)?.id) Modifier.focusRequester(chanListReq) else Modifier)
                                                .focusProperties {
                                                    left = catReq
                                                    // Right goes to the first guide card only when there
                                                    // is a guide. Otherwise the default search applies.
                                                    if (epg.isNotEmpty()) right = epgFirstReq
                                                }
                                                .onFocusChanged { if (it.isFocused) focused = ch }
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(if (isActive) Color(0x33FFFFFF) else Color.Transparent)
                                                .clickable {
                                                    // The first click on a row plays it in the preview.
                                                    // A second click on the playing row opens fullscreen
                                                    // with the info card visible.
                                                    if (isActive) {
                                                        cardVisible = true
                                                        fullscreen = true
                                                    } else {
                                                        active = ch
                                                        app.lastLiveChannelId = ch.id
                                                        app.addRecent(ch)
                                                        runCatching {
                                                            exo.setMediaItem(MediaItem.fromUri(ch.streamUrl))
                                                            exo.prepare()
                                                            exo.playWhenReady = true
                                                        }
                                                    }
                                                }
                                                .padding(8.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Box(Modifier.size(48.dp, 32.dp)) {
                                                ChannelLogo(ch.logo, ch.name, Modifier.fillMaxSize())
                                            }
                                            Spacer(Modifier.width(10.dp))
                                            Text(
                                                ch.name,
                                                color = if (isActive) T.orange else T.white,
                                                fontSize = 13.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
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
                                // The player is shown only once a channel is playing. Before that,
                                // the focused channel's logo is shown.
                                if (active != null) {
                                    LivePlayerView(exo, Modifier.fillMaxSize())
                                    PlayerStatusOverlay(playerState, true, Modifier.align(Alignment.Center))
                                } else if (shown == null) {
                                    Text(LocalStrings.current.selectChannel, color = T.txtDim, fontSize = 13.sp)
                                } else {
                                    ChannelLogo(shown.logo, shown.name, Modifier.fillMaxSize(0.7f))
                                }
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
                            // A channel listed in any known game wins. Otherwise, a channel in the
                            // games category is parsed on its own, and the first game found, if
                            // any, is used.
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
                                        // Pressing left out of the guide goes to the shown
                                        // channel's row, not to whatever row is nearest
                                        // geometrically.
                                        exit = { direction ->
                                            if (direction == FocusDirection.Left) chanListReq else FocusRequester.Default
                                        }
                                    }
                                    .verticalScroll(rememberScrollState())
                            ) {
                                // A programme is current from its start up to, but not including,
                                // its end. Programmes that have already ended appear in neither
                                // list.
                                val current = epg.firstOrNull { it.start <= now && now < it.end }
                                val upcoming = epg.filter { it.start > now }
                                // The "no guide" text appears only when a channel is shown. With
                                // no channel, only the spacer remains.
                                if (shown != null && epg.isEmpty()) {
                                    Text(
                                        LocalStrings.current.noGuideEpg,
                                        modifier = Modifier.padding(4.dp),
                                        color = T.txtDim,
                                        fontSize = 13.sp,
                                    )
                                } else {
                                    current?.let { entry ->
                                        EpgCard(entry, now, true, Modifier.focusRequester(epgFirstReq)) { openEntry = entry }
                                    }
                                    // When nothing is on now, the first upcoming card takes
                                    // epgFirstReq, so exactly one card holds it whenever the guide
                                    // has entries.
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

        if (fullscreen && active != null) {
            // active is a mutable state property, so it is not smart-cast even after the check
            // above.
            val ch = active!!
            val fav = app.isFav(FavoriteKind.LIVE, ch.id)
            // Remembered inside the fullscreen branch, so the focused pill and the shown time
            // reset each time fullscreen is entered.
            val rootReq = remember { FocusRequester() }
            var cardFocus by remember { mutableStateOf(0) }
            var cardShownAt by remember { mutableStateOf(System.currentTimeMillis()) }
            LaunchedEffect(fullscreen) {
                // Focus is requested after a short wait so the focusable root is attached first.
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
                        // With the card hidden, the first key only reveals it and is not acted on.
                        if (!cardVisible) {
                            cardVisible = true
                            cardShownAt = System.currentTimeMillis()
                            return@onKeyEvent true
                        }
                        // Any key while the card is visible restarts the hide timer.
                        cardShownAt = System.currentTimeMillis()
                        when (event.key) {
                            Key.DirectionLeft -> {
                                cardFocus = 0
                                true
                            }
                            Key.DirectionRight -> {
                                cardFocus = 1
                                true
                            }
                            Key.DirectionCenter, Key.Enter -> {
                                // On a remote, the second pill only hides the card and stays in
                                // fullscreen. The touch Back pill leaves fullscreen instead.
                                if (cardFocus == 0) app.toggleFav(FavoriteKind.LIVE, ch) else cardVisible = false
                                true
                            }
                            else -> false
                        }
                    }
            ) {
                LivePlayerView(exo, Modifier.fillMaxSize())
                PlayerStatusOverlay(playerState, false, Modifier.align(Alignment.Center))
                if (cardVisible) {
                    val current = epg.firstOrNull { it.start <= now && now < it.end }
                    // Zero-length or inverted programmes give 0 instead of dividing by zero.
                    // Example: a programme from 10:00 to 11:00 at 10:15 gives 15 / 60 = 0.25.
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
                            PillBtn(
                                if (fav) LocalStrings.current.favedPill else LocalStrings.current.fav,
                                cardFocus == 0,
                                if (isTouchUi()) {
                                    {
                                        app.toggleFav(FavoriteKind.LIVE, ch)
                                        cardShownAt = System.currentTimeMillis()
                                    }
                                } else {
                                    null
                                },
                            )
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
                // Each new cardShownAt restarts this effect. The card hides only when 10 s pass
                // without a key press or tap. The 9.9 s check also requires that no newer show
                // time was set during the wait.
                if (!cardVisible) return@LaunchedEffect
                delay(10000L)
                if (System.currentTimeMillis() - cardShownAt >= 9900L) {
                    cardVisible = false
                }
            }
        }

        // This button appears only in list view. Fullscreen relies on the card's Back pill or the
        // system Back.
        if (!fullscreen) {
            MobileBackButton(onBack)
        }

        // After a correct PIN the category is unlocked and focus returns to the category column
        // once the prompt has left.
        pinCat?.let { cat ->
            PinModal(
                app.parentalPin,
                onSuccess = {
                    app.unlockCategory(cat)
                    pinCat = null
                    scope.launch {
                        delay(80L)
                        runCatching { catReq.requestFocus() }
                    }
                },
                onDismiss = { pinCat = null },
            )
        }

        // Both closing the modal and setting a reminder send focus back to the first guide card. A
        // reminder is set only while a channel is shown.
        openEntry?.let { entry ->
            EpgModal(
                entry,
                now,
                {
                    openEntry = null
                    epgReturnFocus = true
                },
                {
                    if (shown != null) app.scheduleReminder(context, shown, entry)
                    openEntry = null
                    epgReturnFocus = true
                },
            )
        }
    }
}
