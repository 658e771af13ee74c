/*
 * Shows a search screen for one content kind: it builds a search index from the repository,
 * showing a spinner and a running title count until that finishes, and then shows an input pane
 * beside a results grid. The query lives in local state. It is filled either by typing in a text
 * field on touch devices or by a D-pad keypad on TV, and it can also be pre-filled from a pending
 * query held in AppState. Results are recomputed whenever the query or the index changes, and
 * choosing a card passes that item's id to onOpen.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.GridItem

/** Alphabet and digit rows of the on-screen keypad. */
private val ROWS = listOf("ABCDEF", "GHIJKL", "MNOPQR", "STUVWX", "YZ0123", "456789")

@Composable
fun SearchScreen(
    app: AppState,
    kind: ContentKind,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler { onBack() }
    // BackHandler is registered before this early return, so Back still calls onBack even when
    // there is no repository and nothing else is drawn.
    val repo = app.repo ?: return
    var all by remember { mutableStateOf(listOf<GridItem>()) }
    var loading by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    // Progress count fed by the searchIndex callback while the index is built; it is shown only on
    // the loading screen and only once it is above zero.
    var loaded by remember { mutableStateOf(0) }

    // Keyed on searchSeq, so each new sequence value copies the pending query into the field and
    // then calls consumeSearchQuery; a null pending query leaves the current text alone.
    LaunchedEffect(app.searchSeq) { app.pendingSearchQuery?.let { query = it; app.consumeSearchQuery() } }

    // Re-keyed on kind, so switching between movies and series builds a new index; every progress
    // update writes loaded, which recomposes the count text.
    LaunchedEffect(kind) {
        all = repo.searchIndex(kind) { loaded = it }
        loading = false
    }

    // Filtering is a case-insensitive substring match on the trimmed query, capped at the first 60
    // matches in index order. For example, " Ma " becomes "ma" and matches "Mad Max", while "m" is
    // shorter than 2 characters and yields an empty list.
    val results = remember(query, all) {
        val q = query.trim().lowercase()
        if (q.length < 2) emptyList()
        else all.filter { it.name.lowercase().contains(q) }.take(60)
    }

    val focus = remember { FocusRequester() }
    val touch = isTouchUi()
    // Runs when loading becomes false and the input pane exists. The focus target is the text
    // field on touch devices or the "A" key on TV. runCatching absorbs the exception requestFocus
    // throws if the requester is not attached to any node.
    LaunchedEffect(loading) { if (!loading) runCatching { focus.requestFocus() } }

    // While loading, the function returns after drawing the spinner, so the input pane and grid
    // are never composed until the index is ready.
    if (loading) {
        Box(Modifier.fillMaxSize().background(T.bg0), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = T.orange)
                Text(LocalStrings.current.preparingSearch, color = T.white, fontSize = 16.sp,
                    modifier = Modifier.padding(top = 14.dp))
                if (loaded > 0) {
                    Text(LocalStrings.current.titlesCount(loaded.toString()), color = T.txtMut,
                        fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
        return
    }

    Row(Modifier.fillMaxSize().background(T.bg0)) {
        // ── Left: input + virtual keyboard ──
        Column(Modifier.width(360.dp).fillMaxHeight().padding(24.dp)) {
            Text(
                if (kind == ContentKind.VOD) LocalStrings.current.searchMovies else LocalStrings.current.searchSeries,
                color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))
            // isTouchUi selects the input mode: a real BasicTextField on touch devices, or a
            // read-only display with an on-screen keypad otherwise.
            if (touch) {
                // Touch: real text field with the system keyboard.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(10.dp))
                        .background(T.card).padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        textStyle = TextStyle(T.white, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                        cursorBrush = SolidColor(T.orange),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, autoCorrectEnabled = false),
                        modifier = Modifier.weight(1f).focusRequester(focus),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder sits under the inner text field and is drawn
                                // only while the query is empty.
                                if (query.isEmpty()) {
                                    Text(LocalStrings.current.typeHere, color = T.txtDim, fontSize = 17.sp)
                                }
                                inner()
                            }
                        },
                    )
                    // The clear button appears only when there is text to clear, and tapping it
                    // empties the query.
                    if (query.isNotEmpty()) {
                        Text(
                            "✕", color = T.txtMut, fontSize = 18.sp,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                .clickable { query = "" }.padding(8.dp),
                        )
                    }
                }
            } else {
                // TV: display-only input; alphabet via the D-pad keypad below.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(T.card)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Display-only echo of the query; the placeholder is shown in the dim colour
                    // when nothing has been entered.
                    Text(
                        text = query.ifEmpty { LocalStrings.current.typeHere },
                        color = if (query.isEmpty()) T.txtDim else T.white,
                        fontSize = 16.sp,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Builds six rows of six keys each from ROWS. Only the key at row 0, column 0
                // receives the FocusRequester, so a single node owns it for the initial focus
                // request.
                ROWS.forEachIndexed { ri, row ->
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Letters are appended in lower case. This does not change matching,
                        // because the filter lowercases both sides, but it keeps the displayed
                        // query in lower case.
                        row.forEachIndexed { ci, ch ->
                            Key(label = ch.toString(), weight = 1f,
                                modifier = if (ri == 0 && ci == 0) Modifier.focusRequester(focus) else Modifier
                            ) { query += ch.lowercaseChar() }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With weights of 3, 1.5 and 1.5, the space key takes half of the row width
                    // left over after spacing, and backspace and clear take a quarter each.
                    Key(LocalStrings.current.spaceKey, weight = 3f) { query += " " }
                    Key("⌫", weight = 1.5f) { if (query.isNotEmpty()) query = query.dropLast(1) }
                    Key("✕", weight = 1.5f) { query = "" }
                }
            }
        }

        // ── Right: results grid ──
        Box(
            Modifier.weight(1f).fillMaxHeight().padding(start = 0.dp, top = 24.dp, end = 24.dp, bottom = 24.dp)
                .clip(RoundedCornerShape(16.dp)).background(T.panel)
        ) {
            when {
                // The first branch uses the same trimmed two-character threshold as results, so
                // "no results" is shown only for queries that were actually filtered.
                query.trim().length < 2 -> Text(LocalStrings.current.typeMin2, color = T.txtDim, fontSize = 14.sp,
                    modifier = Modifier.padding(20.dp))
                results.isEmpty() -> Text(LocalStrings.current.noResultsFor(query), color = T.txtDim, fontSize = 14.sp,
                    modifier = Modifier.padding(20.dp))
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 26.dp),
                    verticalArrangement = Arrangement.spacedBy(26.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Cards are keyed by item id, so ids must be unique within results;
                    // LazyVerticalGrid rejects duplicate keys.
                    items(results, key = { it.id }) { item ->
                        val interaction = remember { MutableInteractionSource() }
                        val focused by interaction.collectIsFocusedAsState()
                        val scale by animateFloatAsState(if (focused) 1.07f else 1f, label = "scale")
                        Column(
                            modifier = Modifier.scale(scale).clip(RoundedCornerShape(8.dp))
                                .then(if (focused) Modifier.border(2.dp, T.orange, RoundedCornerShape(8.dp)) else Modifier)
                                .background(T.panel).clickable(interactionSource = interaction, indication = null) { onOpen(item.id) },
                        ) {
                            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)).background(T.card), contentAlignment = Alignment.Center) {
                                AsyncImage(
                                    model = item.poster,
                                    contentDescription = item.name,
                                    modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            Text(item.name, color = T.txt, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
                            // The rating is formatted to one decimal place with the default
                            // locale, so a value of 8.46 shows as "★ 8.5"; the line is omitted
                            // when the rating is null.
                            if (item.rating != null) Text("★ %.1f".format(item.rating), color = T.orange, fontSize = 10.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A keypad button that takes a share of the row width given by weight. The caller's modifier comes
 * first in the chain, so a focusRequester passed in is attached to this key's focusable node.
 */
@Composable
private fun RowScope.Key(label: String, weight: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Focus state is kept locally through onFocusChanged because clickable exposes no focus flag
    // here, and it controls both the background and label colours.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .weight(weight).height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) T.orange else T.card)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps longer labels such as the space key's text on one line inside the
        // fixed 48 dp key height.
        Text(label, color = if (focused) T.white else T.txt, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
