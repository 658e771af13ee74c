package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import coil.compose.AsyncImage

import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.FeaturedItem
import com.valnotor.iptvtv.data.LiveChannel

import java.util.Calendar
import kotlinx.coroutines.delay

// Ordinals of the Home rows, as AppState.homeFocusRow keeps them.
private const val ROW_FEATURED = 0
private const val ROW_CONTINUE = 1
private const val ROW_KIDS = 2
private const val ROW_GAMES = 3

/** The READY root: featured hero and row, continue watching, kids rail or today's games, the dock. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HomeScreen(
    app: AppState,
    onNavigate: (Screen) -> Unit,
    onOpenContent: (ContinueItem) -> Unit,
    onOpenGameChannel: (LiveChannel) -> Unit,
) {
    val s = LocalStrings.current
    val kids = app.kidsMode
    val featured = app.featured
    val continueItems = app.continueItems
    val kidsRail = if (kids) app.kidsRailItems else emptyList()
    val dockReq = remember { FocusRequester() }
    val featuredReq = remember { FocusRequester() }
    val continueReq = remember { FocusRequester() }
    val kidsReq = remember { FocusRequester() }
    val gamesReq = remember { FocusRequester() }
    var voiceOpen by remember { mutableStateOf(false) }

    // The hero shows each featured title for 8 s in turn.
    var heroIndex by remember { mutableStateOf(0) }
    LaunchedEffect(featured.size) {
        heroIndex = 0
        while (featured.size > 1) {
            delay(8_000)
            heroIndex = (heroIndex + 1) % featured.size
        }
    }
    // Focus returns to the row used last when it is still shown, else to the dock.
    LaunchedEffect(Unit) {
        val rows = mapOf(
            ROW_FEATURED to featuredReq.takeIf { featured.isNotEmpty() },
            ROW_CONTINUE to continueReq.takeIf { continueItems.isNotEmpty() },
            ROW_KIDS to kidsReq.takeIf { kidsRail.isNotEmpty() },
            ROW_GAMES to gamesReq.takeIf { !kids && app.gameMatches.isNotEmpty() },
        )
        requestFirstFocus(rows[app.homeFocusRow] ?: dockReq)
    }
    val openFeatured: (FeaturedItem) -> Unit = {
        onNavigate(if (it.kind == ContentKind.SERIES) Screen.SeriesDetail(it.id) else Screen.MovieDetail(it.id))
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(T.bgGrad))) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            TrialBanner(app.license)
            Hero(app, featured.getOrNull(heroIndex), onVoice = {
                if (app.voiceConnected) voiceOpen = true
                else { app.openSettingsAt(SettingsSection.VOICE.name); onNavigate(Screen.Settings) }
            })

            // ── Dock ──
            Row(
                Modifier.fillMaxWidth()
                    .onFocusChanged { if (it.hasFocus) app.homeFocusRow = -1 }
                    .horizontalScroll(rememberScrollState())
                    .focusRequester(dockReq).focusRestorer().focusGroup()
                    .padding(horizontal = HPAD, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val repo = app.repo
                val live = repo?.liveTotal() ?: 0
                val vod = repo?.vodCount() ?: 0
                val series = repo?.seriesCount() ?: 0
                DockTile("📺  ${s.dockLive}", if (live > 0) s.channelsCount("%,d".format(live)) else s.dockLiveSub) {
                    onNavigate(Screen.Live)
                }
                DockTile("🎬  ${s.dockMovies}", if (vod > 0) s.titlesCount("%,d".format(vod)) else s.dockMoviesSub) {
                    onNavigate(Screen.Catalog(ContentKind.VOD))
                }
                DockTile("🎞  ${s.dockSeries}", if (series > 0) s.seriesCount("%,d".format(series)) else s.dockMoviesSub) {
                    onNavigate(Screen.Catalog(ContentKind.SERIES))
                }
                // As in the catalog, a kids profile gets no search.
                if (!kids) DockTile(s.catSearch, s.searchMovies) { onNavigate(Screen.Search(ContentKind.VOD)) }
                DockTile("📰  ${s.dockNews}", s.dockNewsSub) { onNavigate(Screen.News) }
                DockTile("⚙  ${s.dockSettings}", s.dockSettingsSub) { onNavigate(Screen.Settings) }
                DockTile("👤  ${app.activeProfile?.name ?: s.switchProfile}",
                    if (app.activeProfile != null) s.switchProfile else "") { app.openProfilePicker() }
                DockTile("⟳  ${s.dockReload}", if (app.reloading) s.loadingTxt else s.dockReloadSub) {
                    app.reloadProvider()
                }
            }

            if (featured.isNotEmpty()) {
                RowLabel(if (kids) s.secFeaturedYou else s.secFeatured)
                KeptRow(app, ROW_FEATURED) { FeaturedRow(featured, dockReq, ROW_FEATURED, featuredReq, openFeatured) }
            }
            if (continueItems.isNotEmpty()) {
                RowLabel(s.secContinue)
                KeptRow(app, ROW_CONTINUE) { ContinueRow(continueItems, dockReq, ROW_CONTINUE, continueReq, onOpenContent) }
            }
            if (kidsRail.isNotEmpty()) {
                RowLabel(s.secForKids)
                KeptRow(app, ROW_KIDS) { FeaturedRow(kidsRail, dockReq, ROW_KIDS, kidsReq, openFeatured) }
            }
            if (!kids) {
                KeptRow(app, ROW_GAMES) {
                    Column(Modifier.padding(top = 12.dp, bottom = 24.dp)) { GamesRow(app, gamesReq, onOpenGameChannel) }
                }
            }
        }
        if (voiceOpen) VoiceCommandsModal(app) { voiceOpen = false }
    }
}

/** A Home row whose ordinal is kept as [AppState.homeFocusRow] while it holds focus. */
@Composable
private fun KeptRow(app: AppState, row: Int, content: @Composable () -> Unit) =
    Box(Modifier.onFocusChanged { if (it.hasFocus) app.homeFocusRow = row }) { content() }

/**
 * One Home row as a focus group: LEFT / RIGHT stay in the row at its ends, coming back into it lands
 * on the card focused last (the first card the first time), and leaving the top row (ordinal 0)
 * upwards goes back to [containerRequester], the dock.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.stableRowFocus(containerRequester: FocusRequester, rowOrdinal: Int): Modifier =
    focusProperties {
        exit = { d ->
            when {
                d == FocusDirection.Left || d == FocusDirection.Right -> FocusRequester.Cancel
                rowOrdinal == 0 && d == FocusDirection.Up -> containerRequester
                else -> FocusRequester.Default
            }
        }
    }
    .focusRestorer()
    .focusGroup()

/** Backdrop of the current featured title under the greeting, the weather, the voice tile and the title's info. */
@Composable
private fun Hero(app: AppState, item: FeaturedItem?, onVoice: () -> Unit) {
    val s = LocalStrings.current
    Box(Modifier.fillMaxWidth().height(250.dp)) {
        if (item != null) HomeScreenFeaturedContent(item)
        Box(Modifier.matchParentSize().background(
            Brush.horizontalGradient(listOf(Color(0xF014091F), Color(0x6614091F)))))
        Column(Modifier.fillMaxSize().padding(horizontal = HPAD, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    Text(when { hour < 12 -> s.goodMorning; hour < 18 -> s.goodAfternoon; else -> s.goodEvening },
                        color = T.orange2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(app.activeProfile?.name?.let { s.welcome(it) } ?: s.welcomeShort,
                        color = T.white, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    if (app.kidsMode) Text(s.kidsProfileTag, color = T.star, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    app.config?.name?.let { Text(s.pickSectionToStart(it), color = T.txtMut, fontSize = 12.sp) }
                }
                app.weather?.let { w ->
                    Column(Modifier.padding(end = 16.dp), horizontalAlignment = Alignment.End) {
                        Text("${w.temp}°  ${w.city}", color = T.white, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        val range = if (w.max != null && w.min != null) "  ↑${w.max}° ↓${w.min}°" else ""
                        Text(w.text + range, color = T.txtMut, fontSize = 11.sp)
                    }
                }
                val n = app.pairedPhones.size
                DockTile(
                    "🎙  ${if (n > 0) s.voiceActive else s.voiceCommand}",
                    if (n > 0) s.phonesCommands(n) else s.notConnectedTap,
                    width = 200.dp, onClick = onVoice,
                )
            }
            Spacer(Modifier.weight(1f))
            if (item != null) {
                Text(if (item.kind == ContentKind.SERIES) s.featuredSeries else s.featuredMovie,
                    color = T.orange, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Text(item.title, color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                item.plot?.let {
                    Text(it, Modifier.width(520.dp), color = T.txt, fontSize = 12.sp, maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
private fun RowLabel(text: String) {
    Text(text, Modifier.padding(start = HPAD, top = 12.dp), color = T.txtMut, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/** Focus frame shared by the Home's tiles and cards: orange border while focused. */
@Composable
private fun FocusCard(modifier: Modifier, onClick: () -> Unit, content: @Composable (focused: Boolean) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .border(if (focused) 2.5.dp else 1.dp, if (focused) T.orange else T.line, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
    ) { content(focused) }
}

@Composable
private fun DockTile(title: String, sub: String, width: Dp = 150.dp, onClick: () -> Unit) {
    FocusCard(Modifier.width(width), onClick) { focused ->
        Column(Modifier.fillMaxWidth().background(if (focused) T.card else T.panel)
            .padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(title, color = T.white, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(sub, color = if (focused) T.orange2 else T.txtDim, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Poster card of a featured (or kids rail) title. */
@Composable
internal fun FeaturedCard(item: FeaturedItem, onClick: () -> Unit) {
    FocusCard(Modifier.width(118.dp).fillMaxHeight(), onClick) { focused ->
        Column(Modifier.fillMaxSize().background(T.card)) {
            Box(Modifier.fillMaxWidth().weight(1f).background(T.panel), contentAlignment = Alignment.Center) {
                val image = item.poster ?: item.backdrop
                if (image != null) {
                    AsyncImage(model = image, contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop)
                } else {
                    Text(item.title.take(2).uppercase(), color = T.vioL, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text(item.title, Modifier.padding(6.dp), color = if (focused) T.white else T.txt, fontSize = 11.sp,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Continue-watching card: image, kind badge, progress, and the resume line while focused. */
@Composable
internal fun ContinueCard(item: ContinueItem, onClick: () -> Unit) {
    val s = LocalStrings.current
    val pct = if (item.durationSecs > 0) (item.positionSecs * 100 / item.durationSecs).toInt().coerceIn(0, 100) else 0
    FocusCard(Modifier.width(240.dp).fillMaxHeight(), onClick) { focused ->
        Column(Modifier.fillMaxSize().background(T.card)) {
            Box(Modifier.fillMaxWidth().weight(1f).background(T.panel)) {
                if (item.image != null) {
                    AsyncImage(model = item.image, contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop)
                }
                if (focused) {
                    Column(Modifier.matchParentSize().background(Color(0xAA000000)).padding(10.dp),
                        verticalArrangement = Arrangement.Center) {
                        Text(s.continueWhereLeft, color = T.txtMut, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        Text("▶  ${s.continuePct(pct)}", color = T.white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Text(
                    when (item.kind) { "series" -> s.badgeSeries; "live" -> s.liveBadgePlain; else -> s.badgeMovie },
                    Modifier.padding(8.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xCC14091F))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = T.white, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                )
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color(0x55FFFFFF))) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(pct / 100f).background(T.orange))
                }
            }
            Text(item.name.orEmpty(), Modifier.padding(6.dp), color = if (focused) T.white else T.txt, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** What can be asked of the TV from the paired phones, with the phones connected now. */
@Composable
private fun VoiceCommandsModal(app: AppState, onClose: () -> Unit) {
    val s = LocalStrings.current
    val closeReq = remember { FocusRequester() }
    BackHandler { onClose() }
    LaunchedEffect(Unit) { focusCloseAfterDelay(closeReq) }
    Box(Modifier.fillMaxSize().background(Color(0xE60A0614)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(760.dp).clip(RoundedCornerShape(18.dp)).background(T.panel).padding(24.dp),
        ) {
            Text("🎙  ${s.voiceAskTitle}", color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("● ${s.voiceConnected} · " + app.pairedPhones.joinToString { it.phoneName ?: s.phoneLow },
                color = T.orange2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(s.voiceTalkHint, Modifier.padding(top = 4.dp, bottom = 14.dp), color = T.txtMut, fontSize = 12.sp)
            listOf(s.vcLive, s.vcMovies, s.vcSearch, s.vcGames, s.vcShortcuts, s.vcProfiles, s.vcAssistant)
                .chunked(4).forEach { line ->
                    Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        line.forEach { (title, phrases) ->
                            Column(Modifier.width(170.dp).clip(RoundedCornerShape(12.dp)).background(T.card).padding(10.dp)) {
                                Text(title, color = T.white, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                phrases.forEach { Text(it, color = T.txtMut, fontSize = 10.sp) }
                            }
                        }
                    }
                }
            FocusButton(s.close, Modifier.align(Alignment.End), focusRequester = closeReq) { onClose() }
        }
    }
}
