/*
 * Shows a news feed: topic tabs from the user's news profile, the first story as a large card and
 * the others in a lazy list. The selected topic and a reload counter drive one effect that fetches
 * the feed from the backend; an empty slug means no topic filter. Two overlays can sit on top, an
 * opened story and a profile editor, and BACK closes them in that order before leaving the screen.
 * Saving the editor stores interests and team through AppState and bumps the counter so the feed
 * is fetched again. Focus goes to the first tab on entry and returns there whenever an overlay
 * closes.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.NewsItem

/** Clubs offered as the favourite team in the news profile (their crests come from the backend). */
internal val TEAMS = listOf(
    "Flamengo", "Palmeiras", "Corinthians", "São Paulo", "Santos",
    "Vasco", "Fluminense", "Botafogo", "Grêmio", "Internacional",
    "Atlético-MG", "Cruzeiro", "Bahia", "Vitória", "Fortaleza",
    "Ceará", "Sport", "Athletico-PR", "Coritiba", "Juventude",
)

/**
 * News: "for you" and one tab per topic of the news profile, the top story as a large card and the
 * rest as rows; OK opens a story, "Customize" edits the interests and the favourite team.
 */
@Composable
fun NewsScreen(app: AppState, onBack: () -> Unit) {
    val s = LocalStrings.current
    // "" is the "for you" feed (no topic filter).
    var topic by remember { mutableStateOf(app.lastNewsTopic) }
    // This is incremented only after a saved edit. As a key of the fetch effect, it forces a
    // refetch even when the topic is unchanged.
    var reloads by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // After a fetch, null means it failed and an empty list means it succeeded with no stories.
    var items by remember { mutableStateOf<List<NewsItem>?>(null) }
    // This is kept as a State object so it can be passed to the row and top-story helpers, which
    // set the opened story.
    val open = remember { mutableStateOf<NewsItem?>(null) }
    var editing by remember { mutableStateOf(false) }
    val tabReq = remember { FocusRequester() }

    // Closing an overlay first hands the focus back to the tabs, before its focused button goes.
    fun closeArticle() { runCatching { tabReq.requestFocus() }; open.value = null }
    // runCatching keeps closing from throwing when tabReq is not attached to a node.
    fun closeEditor() { runCatching { tabReq.requestFocus() }; editing = false }
    // Order matters: the article is checked before the editor, and only with neither open does
    // BACK leave the screen.
    BackHandler {
        when {
            open.value != null -> closeArticle()
            editing -> closeEditor()
            else -> onBack()
        }
    }
    // This runs once when the screen enters composition. The first-tab focus request comes after
    // loadNewsProfile returns.
    LaunchedEffect(Unit) {
        app.loadNewsProfile()
        requestFirstFocus(tabReq)
    }
    // This restarts whenever topic or reloads changes, and loading hides the old list during each
    // fetch.
    LaunchedEffect(topic, reloads) {
        loading = true
        // A blank slug is sent as null, which gives the "for you" feed. Any failure leaves items
        // null.
        items = runCatching { Backend.fetchNews(app.deviceId, topic.ifBlank { null }) }.getOrNull()
        loading = false
    }

    Box(Modifier.fillMaxSize().background(T.bg0)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 24.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(s.dockNews, color = T.white, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                FocusButton(s.newsCustomize, onClick = { editing = true })
            }
            Spacer(Modifier.height(14.dp))
            // The "for you" tab with slug "" always comes first. Profile topics follow in their
            // order, and there are none while the profile is missing.
            val tabs = listOf("" to s.newsForYou) + app.newsProfile?.topics.orEmpty()
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(tabs.size) { i ->
                    val (slug, label) = tabs[i]
                    // Only the first tab holds tabReq, so focus returns to "for you" rather than
                    // to the selected tab. The choice is also written to app.lastNewsTopic, which
                    // seeds topic the next time this screen is created.
                    ProfileChip(
                        label = label,
                        checked = slug == topic,
                        modifier = if (i == 0) Modifier.focusRequester(tabReq) else Modifier,
                        onToggle = { topic = slug; app.lastNewsTopic = slug },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            val list = items
            // While loading is true the text replaces the list, even when an older list is still
            // held.
            when {
                loading -> Text(s.loadingTxt, color = T.txtMut, fontSize = 14.sp)
                list == null -> Text(s.couldntLoad, color = T.txtMut, fontSize = 14.sp)
                list.isEmpty() -> Text(s.noNewsTopic, color = T.txtMut, fontSize = 14.sp)
                else -> {
                    // The list is non-empty in this branch, so first() cannot throw.
                    val top = list.first()
                    NewsTopStory(top, newsScreenOpenAction(top, open))
                    Spacer(Modifier.height(12.dp))
                    val rest = list.drop(1)
                    // The content, key and content-type lambdas are remembered per list, so they
                    // are rebuilt only when the feed changes.
                    val content = remember(rest) { NewsItemsContent(rest, open) }
                    // Rows are keyed by publish time and title together.
                    val key = remember(rest) { NewsItemsKeyLookup({ (it as NewsItem).let { n -> "${n.publishedAt}|${n.title}" } }, rest) }
                    val contentType = remember(rest) { NewsItemsContentTypeLookup(NewsItemsDefaultContentType, rest) }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(rest.size, key = key, contentType = contentType) { i -> content(this, i) }
                    }
                }
            }
        }
        MobileBackButton(onBack)
        // The article is drawn after the list and the back button, so it covers them.
        open.value?.let { NewsArticle(it) { closeArticle() } }
        if (editing) {
            // Cancel passes false and Save passes true; both close the editor first.
            NewsProfileEditor(app) { saved ->
                closeEditor()
                // Interests change the "for you" feed, so it is fetched again.
                if (saved) reloads++
            }
        }
    }
}

/** One news row: thumbnail (when the story has one), title, source and age. */
@Composable
internal fun NewsListRow(item: NewsItem, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (focused) T.card else T.panel)
            .border(if (focused) 2.dp else 1.dp, if (focused) T.orange else T.line, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows without an image drop both the thumbnail and its spacer, so the text starts at the
        // left edge.
        if (item.image != null) {
            AsyncImage(item.image, null, Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(item.title, color = T.white, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(newsByline(LocalStrings.current, item), color = T.txtMut, fontSize = 12.sp)
        }
    }
}

/** A toggle chip: orange while checked, a white border while focused; [crestUrl] shows a club crest. */
@Composable
internal fun ProfileChip(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    crestUrl: String? = null,
    onToggle: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Checked and focused are shown separately: the fill colour marks checked and the border
    // colour marks focus.
    Row(
        modifier.clip(RoundedCornerShape(20.dp))
            .background(if (checked) T.orange else T.card)
            .border(2.dp, if (focused) T.white else T.line, RoundedCornerShape(20.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (crestUrl != null) {
            AsyncImage(crestUrl, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, color = if (checked) T.white else T.txt, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The first story of the feed, with a bigger image, the byline above the title and up to three
 * lines of summary.
 */
@Composable
private fun NewsTopStory(item: NewsItem, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(T.panel)
            .border(if (focused) 2.dp else 1.dp, if (focused) T.orange else T.line, RoundedCornerShape(16.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (item.image != null) {
            AsyncImage(item.image, null, Modifier.size(240.dp, 135.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(18.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(newsByline(LocalStrings.current, item), color = T.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(item.title, color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)
            item.summary?.let { Text(it, color = T.txtMut, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** The opened story over the screen; BACK or Close closes it. */
@Composable
private fun NewsArticle(item: NewsItem, onClose: () -> Unit) {
    val s = LocalStrings.current
    val closeReq = remember { FocusRequester() }
    // Keyed on the item, so opening another story requests focus on Close again.
    LaunchedEffect(item) { newsModalFocusCoroutine(closeReq) }
    Box(Modifier.fillMaxSize().background(Color(0xCC0A0614)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(0.7f).clip(RoundedCornerShape(20.dp)).background(T.panel)
                .border(1.dp, T.line, RoundedCornerShape(20.dp)).padding(26.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(newsByline(s, item), color = T.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(item.title, color = T.white, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            if (item.image != null) {
                Spacer(Modifier.height(12.dp))
                AsyncImage(item.image, null, Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
            }
            item.summary?.let { Text(it, color = T.txt, fontSize = 16.sp, lineHeight = 23.sp, modifier = Modifier.padding(top = 12.dp)) }
            // The link is shown only as text; nothing here opens it.
            if (item.link != null) {
                Text(s.fullStorySource + ":  " + item.link, color = T.txtDim, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
            }
            Spacer(Modifier.height(18.dp))
            FocusButton(s.close, focusRequester = closeReq, onClick = onClose)
        }
    }
}

/** Interests and favourite team; Save sends them to the backend ([onDone] true), Cancel leaves them. */
@Composable
private fun NewsProfileEditor(app: AppState, onDone: (Boolean) -> Unit) {
    val s = LocalStrings.current
    val profile = app.newsProfile
    // These are draft copies of the profile. Edits stay here until Save, and they reset if the
    // profile object changes.
    val selected = remember(profile) { mutableStateOf(profile?.interests.orEmpty().toSet()) }
    val team = remember(profile) { mutableStateOf(profile?.team) }
    val crests = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val firstReq = remember { FocusRequester() }
    LaunchedEffect(Unit) { newsProfileFocusCoroutine(firstReq) }
    // A failed crest fetch gives an empty map. Teams whose crest URL is null are dropped from the
    // map.
    LaunchedEffect(Unit) {
        crests.value = runCatching { Backend.fetchTeamCrests(app.deviceId, TEAMS) }.getOrDefault(emptyMap())
            .mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
    }
    Box(Modifier.fillMaxSize().background(Color(0xCC0A0614)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(0.8f).clip(RoundedCornerShape(20.dp)).background(T.panel)
                .border(1.dp, T.line, RoundedCornerShape(20.dp)).padding(26.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(s.newsCustomizeTitle, color = T.orange, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Text(s.newsFeedHint, color = T.txtMut, fontSize = 13.sp, modifier = Modifier.padding(bottom = 14.dp))
            Text(s.newsInterests, color = T.txtDim, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            NewsProfileChips(profile, firstReq, selected, team)
            // The team only feeds sports news.
            if ("esportes" in selected.value) {
                // Only this section is hidden when sports is not selected. team keeps its value
                // and is still saved.
                Text(s.newsTeamSection, color = T.txtDim, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
                NewsProfileCrests(team, crests)
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Save hands the drafts to app.saveNewsProfile and then reports true, which closes
                // the editor and reloads the feed.
                FocusButton(s.saveCheck, onClick = {
                    app.saveNewsProfile(selected.value.toList(), team.value)
                    onDone(true)
                })
                FocusButton(s.cancel, onClick = { onDone(false) })
            }
        }
    }
}

/** "Source · 40 min ago". */
private fun newsByline(s: Strings, item: NewsItem): String {
    // Whole minutes since publication. A story from 40 min ago gives tMinAgo(40), 125 gives
    // tHourAgo(2) and 3000 gives tDayAgo(2).
    val min = ((System.currentTimeMillis() - item.publishedAt) / 60_000).toInt()
    val ago = when {
        // A non-positive timestamp means no known time, so the age is left empty and later
        // filtered out. A time in the future gives a negative count and shows tNow.
        item.publishedAt <= 0 -> ""
        min < 1 -> s.tNow
        min < 60 -> s.tMinAgo(min)
        min < 1440 -> s.tHourAgo(min / 60)
        else -> s.tDayAgo(min / 1440)
    }
    // Blank parts are dropped, so a missing source leaves just the age and a missing age leaves
    // just the source.
    return listOf(item.source, ago).filter { it.isNotBlank() }.joinToString("  ·  ")
}
