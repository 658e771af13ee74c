/*
 * Draws the home screen's row of today's games as focusable cards and opens a channel picker for a
 * chosen game. GamesRow sorts the matches, keeps a clock that ticks every 30 s, and hands the
 * clock and the picker's state to the item content it builds for the LazyRow. Each card goes
 * through GamePitchCard, which shows either the enriched status, score and league (when enrich is
 * matched) or a status worked out from the start time and the clock. GameInfoCard reuses the same
 * body at a larger size. When the picker state holds a match, ChannelChooser shows one button per
 * channel, and picking one clears the state before calling onPlay.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

import coil.compose.AsyncImage

import com.valnotor.iptvtv.R
import com.valnotor.iptvtv.data.GameEnrich
import com.valnotor.iptvtv.data.GameMatch
import com.valnotor.iptvtv.data.GameStatus
import com.valnotor.iptvtv.data.GamesParser
import com.valnotor.iptvtv.data.LiveChannel

import kotlinx.coroutines.delay

/** Horizontal padding of the home screen's rows. */
internal val HPAD = 28.dp

/** Linha horizontal de jogos: título em cima e um cartão por jogo.
 *  Cada cartão mostra o campo ao fundo e os emblemas dos times.
 *  Não renderiza nada se não houver jogos. O relógio é atualizado
 *  a cada 30 s para o status dos jogos. */
@Composable
fun GamesRow(
    app: AppState,
    requester: FocusRequester? = null,
    onPlay: (LiveChannel) -> Unit,
) {
    // The list is sorted again on every recomposition using the TodayGamesStartOrder comparator.
    // The early return comes before every remember and LaunchedEffect, so with no games nothing is
    // composed and no clock loop runs. If the list later empties, the effect leaves composition
    // and its loop is cancelled.
    val matches = app.gameMatches.sortedWith(TodayGamesStartOrder())
    if (matches.isEmpty()) return
    // Only the MutableState holder is kept, not a read of its value, because the holder itself is
    // passed to the item content below.
    val nowState = remember { mutableStateOf(System.currentTimeMillis()) }
    var now by nowState
    // With the Unit key this runs once each time the row enters composition. The first pass sets
    // now at once, and after that it updates every 30 s until the row leaves composition. Statuses
    // worked out from now can therefore lag the real time by up to 30 s.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            delay(30_000)
        }
    }
    // Null means no picker is open. A non-null match opens ChannelChooser for that match below.
    val pickingState = remember { mutableStateOf<GameMatch?>(null) }
    var picking by pickingState

    Text(
        "⚽  ${LocalStrings.current.secGames}",
        modifier = Modifier.padding(start = HPAD, bottom = 8.dp),
        color = T.txtMut, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
    )
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = HPAD),
        contentPadding = PaddingValues(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The MutableState holders are passed in, not their current values, so the item content
        // reads the same clock and writes the same picker state as this function. The sorted list
        // goes in twice, in the same positions the constructor declares.
        val card = GamesRowItemContent(matches, app, requester, matches, onPlay, nowState, pickingState)
        // Keys and content types come from helper objects built over the same sorted list, and the
        // key selector reads each match's key property. Stable keys let LazyRow keep each item's
        // state when the order changes.
        items(matches.size, key = GamesRowKeyLambda({ it.key }, matches),
            contentType = GamesRowContentTypeLambda(GamesRowNullContentType, matches)) { card.Content(this, it) }
    }

    // onPick sets picking to null before calling onPlay, so the dialog closes even if onPlay
    // navigates away. Back press only clears the state and plays nothing.
    picking?.let { m ->
        ChannelChooser(
            game = m,
            onPick = { ch -> picking = null; onPlay(ch) },
            onDismiss = { picking = null },
        )
    }
}

/**
 * Wraps the shared card body with a fixed 280×168 dp size and a border that reacts to focus. For
 * example, a focused card gets a 2.5 dp T.orange border and an unfocused one gets a 1 dp
 * translucent white border.
 */
@Composable
internal fun GameCard(
    match: GameMatch,
    crests: Map<String, String>,
    now: Long,
    enrich: GameEnrich? = null,
    ended: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // This local flag is the only input to the border, and it is fed by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable so it watches the focus target that clickable adds
    // further in. The border comes after clip so it follows the same 16 dp rounded outline.
    val m = modifier
        .width(280.dp).height(168.dp)
        .clip(RoundedCornerShape(16.dp))
        .border(if (focused) 2.5.dp else 1.dp,
            if (focused) T.orange else Color(0x33FFFFFF),
            RoundedCornerShape(16.dp))
        .onFocusChanged { focused = it.isFocused }
        .clickable { onClick() }

    GamePitchCard(match, crests, now, enrich, ended, large = false, modifier = m)
}

/** Mesmo card da linha de jogos, em versão maior e com borda fixa. */
@Composable
fun GameInfoCard(
    game: GameMatch,
    crests: Map<String, String>,
    now: Long,
    enrich: GameEnrich? = null,
    ended: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // large = true picks the larger sizes and paddings throughout GamePitchCard.
    GamePitchCard(game, crests, now, enrich, ended, large = true,
        modifier = modifier.clip(RoundedCornerShape(14.dp))
            .border(1.dp, Color(0x59A9D4FF), RoundedCornerShape(14.dp)))
}

/** Imagem do campo como fundo + gradiente + placar central.
 *  Os emblemas vêm dos canais (logo) e os escudos do mapa por nome do time.
 *  Com dados enriquecidos válidos, mostra o status real, o placar e a liga. */
@Composable
private fun GamePitchCard(
    match: GameMatch,
    crests: Map<String, String>,
    now: Long,
    enrich: GameEnrich?,
    ended: Boolean,
    large: Boolean = false,
    modifier: Modifier,
) {
    // Recomputed only when match changes. Null or blank logos are dropped, duplicates are merged,
    // and at most two are kept. For example, [a, "", a, b, c] becomes [a, b].
    val channelLogos = remember(match) {
        match.channels.mapNotNull { it.logo?.takeIf { u -> u.isNotBlank() } }.distinct().take(2)
    }
    // Enriched data is used only when it exists and its matched flag is true. Otherwise the card
    // falls back to the start time and the clock.
    val matched = enrich != null && enrich.matched
    // A score shows only for a matched result that has both scores and is not in the "pre" state.
    // For example, status "in" with 2 and 1 shows "2 × 1", while "pre" with 0 and 0 still shows
    // "×".
    val showScore = matched && enrich?.scoreA != null && enrich.scoreB != null &&
        enrich.status != "pre"
    Box(modifier = modifier) {
        // Imagem do campo ao fundo.
        Image(
            painter = painterResource(R.drawable.pitch_bg),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // A vertical scrim over the pitch image, lighter at the top and darker at the bottom, so
        // the white text stays readable on the background.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(Color(0x4D070707), Color(0xCC050505))))
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(if (large) 18.dp else 14.dp),
        ) {
            // ── Topo: emblemas dos canais + status ──
            Row(Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    for (logo in channelLogos) {
                        Box(
                            modifier = Modifier
                                .height(if (large) 28.dp else 22.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(Color(0x73000000))
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            AsyncImage(
                                model = logo, contentDescription = null,
                                modifier = Modifier.fillMaxHeight()
                                    .widthIn(max = if (large) 60.dp else 44.dp),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
                // The weighted spacer takes up the free width and pushes the status pill to the
                // end edge.
                Spacer(Modifier.weight(1f))
                // matched already implies enrich is non-null, so the !! here does not throw.
                // Without a match, the ended flag forces ENDED and otherwise GamesParser.statusOf
                // works from startMinutes and now.
                if (matched) {
                    RealStatusPill(enrich!!)
                } else {
                    StatusPill(if (ended) GameStatus.ENDED
                        else GamesParser.statusOf(match.startMinutes, now))
                }
            }

            // ── Meio: escudos + placar ──
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The crest is looked up by the exact team name string. A missing or blank entry
                // makes TeamSide show initials instead. Both sides have equal weight, so the
                // centre column stays centred.
                TeamSide(match.teamA, crests[match.teamA], large, Modifier.weight(1f))
                Column(
                    modifier = Modifier.padding(horizontal = if (large) 10.dp else 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // With a score, the time label moves under it in a smaller, dimmer style.
                    // Without one, the time label is the main centre text under a plain "×".
                    if (showScore) {
                        val e = enrich!!
                        Text("${e.scoreA} × ${e.scoreB}", color = T.white,
                            fontSize = if (large) 34.sp else 22.sp, fontWeight = FontWeight.Black)
                        Text(match.timeLabel, color = Color(0x99FFFFFF),
                            fontSize = if (large) 14.sp else 11.sp, fontWeight = FontWeight.Bold)
                    } else {
                        Text("×", color = Color(0xAAFFFFFF),
                            fontSize = if (large) 26.sp else 18.sp, fontWeight = FontWeight.Black)
                        Text(match.timeLabel, color = T.white,
                            fontSize = if (large) 21.sp else 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
                TeamSide(match.teamB, crests[match.teamB], large, Modifier.weight(1f))
            }

            // Rodapé: selo feminino e liga, se houver.
            Box(Modifier.fillMaxWidth()) {
                // The women's tag sits at the start of the footer, and the league text is centred
                // in the same Box.
                if (match.feminino) {
                    Box(Modifier.align(Alignment.CenterStart)) {
                        TagPill("♀ FEMININO",
                            Color(0x40E84FA0), Color(0xFFFFC0E0))
                    }
                }
                // The league shows only for matched enrich data.
                val league = enrich?.league?.takeIf { matched }
                league?.let {
                    // When the women's tag is present, 78 dp of padding on both sides keeps the
                    // centred league text clear of the tag and still centred. Long names are cut
                    // to one line with an ellipsis.
                    Text(it, modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = if (match.feminino) 78.dp else 0.dp),
                        color = Color(0xB3FFFFFF), fontSize = if (large) 12.sp else 9.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Maps the enriched status string to a pill. "pre", "post" and "canceled" use fixed tags, "in"
 * gets a pulsing live badge, and any other value, including null, looks the same as "pre".
 */
@Composable
private fun RealStatusPill(enrich: GameEnrich) {
    when (enrich.status) {
        "pre" -> TagPill(LocalStrings.current.startingTag,
            Color(0x3329A3FF), Color(0xFF9FCFFF))
        "post" -> TagPill(LocalStrings.current.endedTag,
            Color(0x22FFFFFF), Color(0xFFB9AFD0))
        "canceled" -> TagPill(LocalStrings.current.canceledTag,
            Color(0x33FF3B30), Color(0xFFFF8A80))
        "in" -> {
            // Alpha goes from 0.35 to 1 over 700 ms and then reverses, so one full pulse of the
            // dot lasts 1.4 s.
            val pulse = rememberInfiniteTransition(label = "live")
            val alpha by pulse.animateFloat(
                initialValue = 0.35f, targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(700), repeatMode = RepeatMode.Reverse),
                label = "blink",
            )
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x33FF3B30))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(7.dp).clip(CircleShape)
                        .background(Color(0xFFFF3B30).copy(alpha = alpha)),
                )
                Spacer(Modifier.width(5.dp))
                // The match minute is added when present. For example, minute 67 gives the live
                // badge text followed by " 67", and without a minute only the badge text shows.
                val label = enrich.minute?.let { "${LocalStrings.current.liveBadge} $it" }
                    ?: LocalStrings.current.liveBadge
                Text(label, color = Color(0xFFFF8A80),
                    fontSize = 9.sp, fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp)
            }
        }
        else -> TagPill(LocalStrings.current.startingTag,
            Color(0x3329A3FF), Color(0xFF9FCFFF))
    }
}

/**
 * Shows one team as a crest tile above its name. The large flag picks the bigger sizes used by
 * GameInfoCard.
 */
@Composable
private fun TeamSide(
    name: String,
    crest: String?,
    large: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(if (large) 86.dp else 50.dp)
                .clip(RoundedCornerShape(if (large) 16.dp else 10.dp))
                .background(Color(0x1FFFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank crest URL is never loaded. The fallback is the first three
            // characters in upper case, so "Flamengo" becomes "FLA", and a two-letter name stays
            // two letters.
            if (!crest.isNullOrBlank()) {
                AsyncImage(
                    model = crest, contentDescription = name,
                    modifier = Modifier.fillMaxSize().padding(if (large) 9.dp else 5.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Fallback: sigla do time.
                Text(name.take(3).uppercase(), color = T.white,
                    fontSize = if (large) 22.sp else 14.sp, fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.height(if (large) 10.dp else 6.dp))
        // The name may wrap to two lines before it is cut with an ellipsis. The tight line height
        // keeps two lines inside the card.
        Text(
            name, color = T.white,
            fontSize = if (large) 16.sp else 12.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 2,
            overflow = TextOverflow.Ellipsis, lineHeight = if (large) 18.sp else 13.sp,
        )
    }
}

/**
 * Pill for the status worked out locally. The when covers every GameStatus value, and LIVE uses
 * the same 700 ms pulse as RealStatusPill but a fixed in-progress label with no minute.
 */
@Composable
private fun StatusPill(status: GameStatus) {
    when (status) {
        GameStatus.LIVE -> {
            val pulse = rememberInfiniteTransition(label = "live")
            val alpha by pulse.animateFloat(
                initialValue = 0.35f, targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(700), repeatMode = RepeatMode.Reverse),
                label = "blink",
            )
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x33FF3B30))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(7.dp).clip(CircleShape)
                        .background(Color(0xFFFF3B30).copy(alpha = alpha)),
                )
                Spacer(Modifier.width(5.dp))
                Text(LocalStrings.current.inProgressTag, color = Color(0xFFFF8A80),
                    fontSize = 9.sp, fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp)
            }
        }
        GameStatus.UPCOMING -> TagPill(LocalStrings.current.startingTag,
            Color(0x3329A3FF), Color(0xFF9FCFFF))
        GameStatus.ENDED -> TagPill(LocalStrings.current.endedTag,
            Color(0x22FFFFFF), Color(0xFFB9AFD0))
    }
}

/**
 * Shared rounded tag used by both status pills and the women's tag. Only the text and colours
 * differ between them.
 */
@Composable
private fun TagPill(text: String, bg: Color, fg: Color) {
    Box(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(bg)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(text, color = fg, fontSize = 9.sp, fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp)
    }
}

/** Seletor de canal do jogo (popup). */
@Composable
private fun ChannelChooser(
    game: GameMatch,
    onPick: (LiveChannel) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered for the lifetime of the chooser and attached only to the first channel button.
    val first = remember { FocusRequester() }
    // Back press closes the picker, but a click outside does not. Turning off the platform default
    // width lets the inner Box fill the screen as a dark scrim.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true, dismissOnClickOutside = false,
            usePlatformDefaultWidth = false),
    ) {
        // Runs once when the dialog content is composed and moves focus to the first button. If
        // there are no channels, no button holds the requester, and the exception requestFocus
        // throws is caught by runCatching.
        LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xE60A0614)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.width(440.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.verticalGradient(
                        listOf(Color(0xFF231634), Color(0xFF160C24))))
                    .border(1.dp, Color(0x59A9D4FF), RoundedCornerShape(18.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("${game.teamA}  ×  ${game.teamB}", color = T.white,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text(LocalStrings.current.chooseStream,
                    modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
                    color = T.txtMut, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Buttons are labelled by their 1-based position, so the third channel asks
                    // channelN(3) for its label. Only index 0 gets the focus requester.
                    game.channels.forEachIndexed { i, ch ->
                        FocusButton(
                            LocalStrings.current.channelN(i + 1),
                            focusRequester = if (i == 0) first else null,
                        ) { onPick(ch) }
                    }
                }
            }
        }
    }
}
