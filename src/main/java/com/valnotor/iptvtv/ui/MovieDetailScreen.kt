/*
 * Shows one movie's detail page. It loads the movie from the repository, then fetches the TMDB
 * page for the movie's cleaned title and year. It draws the backdrop, the title or logo, the meta
 * line, the plot, the play buttons, the cast and crew chips and an optional overlay of related
 * titles. State is keyed on movieId, so opening another movie resets everything and restarts the
 * loading effect. The play buttons turn the saved continue-watching position into a PlayRequest,
 * and related titles from TMDB are kept only when matchRelated finds them in the local list.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.Movie
import com.valnotor.iptvtv.data.RelatedMovie
import com.valnotor.iptvtv.data.TmdbMovieDetails
import com.valnotor.iptvtv.data.TmdbPerson

// Movie detail: Xtream vod info plus the backend's TMDB page (logo, tagline, score, cast, crew and
// the related titles found in the local list). Play / resume / from start, favourite, related, cast.
@Composable
fun MovieDetailScreen(
    app: AppState, movieId: String,
    onPlay: (PlayRequest) -> Unit,
    onOpenMovie: (String) -> Unit,
    onPerson: (TmdbPerson) -> Unit,
    onCatalog: () -> Unit,
    onHome: () -> Unit,
    onBackFocus: () -> Unit,
) {
    val s = LocalStrings.current
    val repo = app.repo
    // Every remember here is keyed on movieId, so a new id starts from empty state: no movie,
    // loading, no details, no related titles and the overlay closed.
    var movie by remember(movieId) { mutableStateOf<Movie?>(null) }
    var loading by remember(movieId) { mutableStateOf(true) }
    var details by remember(movieId) { mutableStateOf<TmdbMovieDetails?>(null) }
    var related by remember(movieId) { mutableStateOf<List<RelatedMovie>>(emptyList()) }
    // The text title waits for TMDB (which may bring a logo) at most 4 s.
    val tmdbSettled = remember(movieId) { mutableStateOf(false) }
    var showRelated by remember(movieId) { mutableStateOf(false) }
    // The focus requesters are not keyed, so the same ones survive a change of movieId. playReq
    // goes to whichever play button comes first.
    val playReq = remember { FocusRequester() }
    val relatedReq = remember { FocusRequester() }

    // BACK first closes the related overlay. It reaches onBackFocus only when the overlay is
    // already closed.
    BackHandler { if (showRelated) showRelated = false else onBackFocus() }

    LaunchedEffect(movieId) { awaitTmdbSettled(tmdbSettled) }
    // Steps run in order: movie info, focus on the play button, then TMDB. The TMDB fetch needs
    // the movie's tmdbId, name and year, so it cannot start earlier. A change of movieId cancels
    // this coroutine and starts a new one.
    LaunchedEffect(movieId) {
        // A throwing call and a null repo both end as null, and that replaces the spinner with the
        // couldn't-load text.
        val m = runCatching { repo?.movieInfo(movieId) }.getOrNull()
        movie = m; loading = false
        if (m == null) return@LaunchedEffect
        focusAfterDelay(playReq)
        val (title, year) = Backend.cleanTitleYear(m.name, m.year)
        // A failed fetch becomes null. Details then stay null and related is matched from an empty
        // list, so the page still shows the movie's own data.
        val page = runCatching { Backend.fetchTmdbMoviePage(app.deviceId, m.tmdbId, title, year) }.getOrNull()
        details = page?.first
        related = matchRelated(app, ContentKind.VOD, m.id, page?.second.orEmpty())
        // This is reached whether the fetch succeeded or failed, so the text title can appear once
        // TMDB has answered without a logo.
        tmdbSettled.value = true
    }
    // Focus moves into the related row each time the overlay opens.
    LaunchedEffect(showRelated) { if (showRelated) focusAfterDelay(relatedReq) }

    Box(Modifier.fillMaxSize().background(T.bg0)) {
        val m = movie
        val d = details
        if (m == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(color = T.orange) else Text(s.couldntLoad, color = T.txt)
        } else {
            DetailBackdrop(m.backdrop ?: m.poster)
            // If several continue entries exist for this movie, the last one wins.
            val cont = app.continueItems.lastOrNull { it.kind == "vod" && it.itemId == m.id }
            // Positions of 5 s or less count as not started. A position of 3 gives 0 and a single
            // Watch now button; 600 gives Resume at 600 plus Watch from start.
            val resumeAt = cont?.positionSecs?.takeIf { it > 5 } ?: 0L
            // Both play buttons build the same request and differ only in resumeSecs.
            fun play(secs: Long) = onPlay(PlayRequest(title = m.name, url = m.streamUrl, kind = "vod", itemId = m.id,
                image = m.poster, resumeSecs = secs))
            val favKind = FavoriteKind.VOD
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(36.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    FocusButton(s.backMovies) { onCatalog() }
                    FocusButton(s.goHomeBtn) { onHome() }
                }
                Spacer(Modifier.height(20.dp))
                DetailTitle(m.name, d?.logoUrl, tmdbSettled)
                d?.tagline?.let { Text(it, color = T.orange2, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp)) }
                // The score falls back in order: the TMDB average formatted to one decimal (7.43
                // becomes 7.4), then the list's own rating, then the empty dash.
                val score = d?.voteAverage?.let { "%.1f".format(it) } ?: m.rating ?: s.emptyDash
                // Null entries drop out. A zero or missing duration is left out rather than shown
                // as a time.
                val meta = listOfNotNull(m.year, m.durationSecs?.takeIf { it > 0 }?.let(::durationText), m.genre, "★ $score")
                DetailMeta(meta, d?.certBr, if (app.isWatched("vod", m.id, null)) s.watchedTag else null)
                Text(m.plot ?: s.emptyDash, color = T.txtMut, fontSize = 15.sp, lineHeight = 22.sp, maxLines = 5,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 720.dp).padding(top = 12.dp))
                Spacer(Modifier.height(22.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (resumeAt > 0) {
                        // The first button holds playReq, so initial focus lands on Resume when
                        // there is a position and on Watch now otherwise.
                        FocusButton(s.resumeBig, focusRequester = playReq) { play(resumeAt) }
                        FocusButton(s.watchFromStart) { play(0) }
                    } else FocusButton(s.watchNowBig, focusRequester = playReq) { play(0) }
                    // The Favorite is built from the movie's current id, name, poster and stream
                    // URL each time it is toggled.
                    FocusButton(if (app.isFav(favKind, m.id)) s.faved else s.fav) {
                        app.toggleFav(Favorite(favKind, m.id, m.name, m.poster, m.streamUrl))
                    }
                    // The related button appears only when at least one TMDB title was matched in
                    // the local list.
                    if (related.isNotEmpty()) FocusButton(s.relatedBtn) { showRelated = true }
                }
                if (resumeAt > 0 && cont != null) ResumeProgress(cont)
                // TMDB cast and crew.
                val persons = (d?.let { it.cast + it.crew } ?: emptyList()).distinctBy(::personKey)
                // Cast comes before crew, so distinctBy keeps the cast entry when a key appears in
                // both. Because personKey includes the role, a person with two different roles
                // keeps two chips: id 42 as Director gives "42|Director", and without an id the
                // name takes its place.
                if (persons.isNotEmpty()) {
                    Spacer(Modifier.height(24.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(persons.size, key = PersonsKeyMapping({ personKey(it as TmdbPerson) }, persons),
                            contentType = PersonsContentTypeMapping(PersonsDefaultContentType, persons)) {
                            PersonsItemContent(persons, onPerson)(this, it)
                        }
                    }
                }
            }
            // The overlay is drawn after the scrolling column in the same Box, so it lies on top
            // along the bottom edge.
            if (showRelated) {
                Column(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xF21B0F2E)).padding(28.dp)
                ) {
                    Text(s.relatedInList, color = T.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(s.okOpensDetail, color = T.txtDim, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp, bottom = 12.dp))
                    LazyRow(Modifier.focusRequester(relatedReq), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Keys are local item ids, which are unique because matchRelated ends with
                        // distinctBy on itemId.
                        items(related.size, key = RelatedKeyMapping({ (it as RelatedMovie).itemId }, related),
                            contentType = RelatedContentTypeMapping(RelatedDefaultContentType, related)) {
                            RelatedItemContent(related, onOpenMovie)(this, it)
                        }
                    }
                }
            }
        }
        // The back button is drawn last in the Box, above both the page and the overlay.
        MobileBackButton(onBackFocus)
    }
}

/** A person's key in the cast rows (the same person may be in the cast and the crew). */
internal fun personKey(p: TmdbPerson) = "${p.id ?: p.name}|${p.role.orEmpty()}"

/**
 * The TMDB page's related titles carry no local id: each is matched to the list (repo.matchLocal);
 * titles not in the list and the item itself are left out.
 */
internal suspend fun matchRelated(app: AppState, kind: ContentKind, selfId: String, list: List<RelatedMovie>): List<RelatedMovie> {
    // Without a repository nothing can be matched, so no related titles are shown.
    val repo = app.repo ?: return emptyList()
    // Each title is matched on its own. At the end, distinctBy keeps the first title when two TMDB
    // titles map to the same local entry.
    return list.mapNotNull { r ->
        val g = runCatching { repo.matchLocal(kind, r.title, r.year) }.getOrNull() ?: return@mapNotNull null
        // The local entry supplies the id and name. The TMDB poster is kept, and the local poster
        // is used only when TMDB has none.
        if (g.id == selfId) null
        else r.copy(itemId = g.id, name = g.name, poster = r.poster ?: g.poster)
    }.distinctBy { it.itemId }
}

/** "1h 42min" (or "45 min") from seconds. */
internal fun durationText(secs: Long): String {
    // Whole hours plus the minutes left over. 6120 s gives 1 and 42, so "1h 42min"; 2700 s gives 0
    // and 45, so "45 min". Leftover seconds are dropped, so 30 s gives "0 min".
    val h = secs / 3600; val m = secs / 60 % 60
    return if (h > 0) "${h}h ${m}min" else "$m min"
}

/** Backdrop on the right, faded into the background towards the text on the left. */
@Composable
internal fun DetailBackdrop(url: String?) {
    // With no URL nothing is drawn and the plain background stays.
    if (url.isNullOrBlank()) return
    Box(Modifier.fillMaxSize()) {
        AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The gradient covers the whole image and starts from the screen background colour at the
        // left edge.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(T.bg0, Color(0xE614091F), Color(0x6614091F)))))
    }
}

/** The TMDB logo when there is one (the text title if it fails); the text title once TMDB has settled without one. */
@Composable
internal fun DetailTitle(name: String, logoUrl: String?, tmdbSettled: MutableState<Boolean>) {
    // This resets whenever the logo URL changes, so a new logo gets a fresh try.
    var logoFailed by remember(logoUrl) { mutableStateOf(false) }
    // There are three states. The logo shows while it loads or displays. The text shows once TMDB
    // has settled or the logo failed. Otherwise a 44 dp spacer keeps room for the title.
    // tmdbSettled.value is read here, inside DetailTitle.
    if (logoUrl != null && !logoFailed) {
        AsyncImage(model = logoUrl, contentDescription = name, onError = { logoFailed = true },
            modifier = Modifier.height(96.dp).widthIn(max = 420.dp), contentScale = ContentScale.Fit, alignment = Alignment.CenterStart)
    } else if (tmdbSettled.value || logoFailed) {
        Text(name, color = T.white, fontSize = 34.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    } else Spacer(Modifier.height(44.dp))
}

/** "2023 · 1h 42min · Drama · ★ 7.4" with the age badge and a tag (watched) after it. */
@Composable
internal fun DetailMeta(parts: List<String>, cert: String?, tag: String?) {
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Blank parts are removed before joining, so an empty genre leaves no double separator.
        Text(parts.filter { it.isNotBlank() }.joinToString("  ·  "), color = T.txt, fontSize = 14.sp)
        // The age badge appears only for a non-blank certificate.
        if (!cert.isNullOrBlank()) Box(Modifier.clip(RoundedCornerShape(4.dp)).background(T.violet).padding(horizontal = 6.dp, vertical = 1.dp)) {
            Text(cert, color = T.white, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (tag != null) Text(tag, color = Color(0xFF2ECC71), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** "Resume · 35%" with a bar, under the resume button. */
@Composable
internal fun ResumeProgress(c: ContinueItem) {
    // Percent watched, clamped to 0..100. 1800 of 3600 s gives 50, and a position past the end
    // still gives 100. A zero duration gives 0 instead of dividing by zero.
    val pct = if (c.durationSecs > 0) (c.positionSecs * 100 / c.durationSecs).toInt().coerceIn(0, 100) else 0
    Column(Modifier.padding(top = 10.dp).width(260.dp)) {
        Text(LocalStrings.current.continuePct(pct), color = T.txtMut, fontSize = 12.sp)
        Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(T.line)) {
            // The inner bar fills that fraction of the track's width.
            Box(Modifier.fillMaxWidth(pct / 100f).height(3.dp).background(T.orange))
        }
    }
}

/** A cast or crew chip of the movie detail: photo, name, role; opens the person when it has an id. */
@Composable
fun PersonChip(person: TmdbPerson, onClick: (() -> Unit)?) {
    var f by remember { mutableStateOf(false) }
    // The chip colour follows focus. With a null onClick the chip gets no clickable modifier and
    // so has no click action.
    Row(
        Modifier.clip(RoundedCornerShape(24.dp)).background(if (f) T.orange else T.card)
            .onFocusChanged { f = it.isFocused }
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 4.dp, end = 14.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonPhoto(person, 36)
        Column(Modifier.padding(start = 8.dp)) {
            Text(person.name, color = T.white, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            person.role?.let { Text(it, color = if (f) T.white else T.txtDim, fontSize = 11.sp, maxLines = 1) }
        }
    }
}

/** A round photo, or the name's first letter. */
@Composable
internal fun PersonPhoto(person: TmdbPerson, sizeDp: Int) {
    Box(Modifier.size(sizeDp.dp).clip(CircleShape).background(T.elevated), contentAlignment = Alignment.Center) {
        // Without a photo, the initial is drawn at half the circle size: 36 gives 18 sp.
        if (!person.photo.isNullOrBlank()) AsyncImage(model = person.photo, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(person.name.take(1).uppercase(), color = T.txtMut, fontSize = (sizeDp / 2).sp, fontWeight = FontWeight.Bold)
    }
}

/** A related title of the list: poster, title, year and score. */
@Composable
fun RelatedCard(r: RelatedMovie, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    var f by remember { mutableStateOf(false) }
    Column(
        modifier.width(120.dp).clip(RoundedCornerShape(10.dp))
            .background(if (f) Color(0x33FF7A29) else Color.Transparent)
            .onFocusChanged { f = it.isFocused }
            .clickable(onClick = onOpen)
            .padding(4.dp),
    ) {
        // The placeholder letters use the local name when one was matched, otherwise the TMDB
        // title. The caption below always shows the TMDB title.
        val name = r.name ?: r.title
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(T.card), contentAlignment = Alignment.Center) {
            if (!r.poster.isNullOrBlank()) AsyncImage(model = r.poster, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(name.take(2).uppercase(), color = T.vioL, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Text(r.title, color = if (f) T.white else T.txt, fontSize = 12.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        // Year and score are joined. With neither present, the subtitle line is left out.
        val sub = listOfNotNull(r.year, r.voteAverage?.let { "★ %.1f".format(it) }).joinToString("  ·  ")
        if (sub.isNotEmpty()) Text(sub, color = T.txtDim, fontSize = 10.sp, maxLines = 1)
    }
}
