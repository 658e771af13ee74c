/*
 * Holds all screen state in remember keyed on seriesId, so opening another series starts empty.
 * One effect loads the Xtream info, picks the opening season and then fetches the TMDB page, while
 * the continue-watching entries are re-read from AppState on every composition. The LazyColumn
 * renders a header item, one row per episode of the selected season, then optional cast and
 * related rows. An episode row may put its episode in modalEp, and ResumeModal then plays it
 * through playEpisode, which every play button here uses to build the season playlist.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.FocusRequester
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
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.Episode
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.RelatedMovie
import com.valnotor.iptvtv.data.Series
import com.valnotor.iptvtv.data.SeriesInfo
import com.valnotor.iptvtv.data.SeriesSeason
import com.valnotor.iptvtv.data.TmdbMovieDetails
import com.valnotor.iptvtv.data.TmdbPerson

// Series detail: Xtream series info (seasons and episodes, watched marks and progress) plus the
// backend's TMDB tv page (logo, tagline, score, cast, related in the list). An episode plays with
// its season as the playlist; one with progress asks whether to resume.
@Composable
fun SeriesDetailScreen(
    app: AppState, seriesId: String,
    onPlay: (PlayRequest) -> Unit,
    onOpenSeries: (String) -> Unit,
    onPerson: (TmdbPerson) -> Unit,
    onCatalog: () -> Unit,
    onHome: () -> Unit,
    onBackFocus: () -> Unit,
) {
    val s = LocalStrings.current
    val repo = app.repo
    // Keyed on seriesId, so moving to another series resets the info, TMDB data, chosen season and
    // modal.
    var info by remember(seriesId) { mutableStateOf<SeriesInfo?>(null) }
    var loading by remember(seriesId) { mutableStateOf(true) }
    var details by remember(seriesId) { mutableStateOf<TmdbMovieDetails?>(null) }
    var related by remember(seriesId) { mutableStateOf<List<RelatedMovie>>(emptyList()) }
    // Kept as a MutableState holder rather than a delegate, so the same object can be handed to
    // settleTmdbAfterDelay and DetailTitle. The load effect sets it true once the TMDB fetch has
    // ended, whether it found anything or not.
    val tmdbSettled = remember(seriesId) { mutableStateOf(false) }
    var seasonNo by remember(seriesId) { mutableStateOf<Int?>(null) }
    // The episode waiting for the resume-or-restart choice; while it is non-null, ResumeModal
    // shows.
    val modalEp = remember(seriesId) { mutableStateOf<Episode?>(null) }
    val playReq = remember { FocusRequester() }
    val relatedReq = remember { FocusRequester() }

    // BACK first closes the resume modal and is passed to onBackFocus only when no modal is open.
    BackHandler { if (modalEp.value != null) modalEp.value = null else onBackFocus() }

    // This series' saved positions, by episode id; the newest one is what "resume" continues.
    val mine = app.continueItems.filter { it.kind == "series" && it.itemId == seriesId && it.episodeId != null }
    // The filter above keeps only items with an episode id, so !! holds; if two items share an
    // episode id, the later one wins.
    val progress = mine.associateBy { it.episodeId!! }

    LaunchedEffect(seriesId) { settleTmdbAfterDelay(tmdbSettled) }
    // Runs once per series id. The info is stored before the TMDB call, so the episode list
    // appears without waiting for it.
    LaunchedEffect(seriesId) {
        // Any failure, or a missing repo, yields null, which shows the couldn't-load text once
        // loading turns false.
        val si = runCatching { repo?.seriesInfo(seriesId) }.getOrNull()
        info = si; loading = false
        if (si == null) return@LaunchedEffect
        // Opens on the season of the episode in progress, else the first.
        val last = mine.lastOrNull()?.episodeId
        // With nothing in progress, or an episode found in no season, this falls back to the first
        // season; with no seasons it stays null.
        seasonNo = si.seasons.firstOrNull { se -> se.episodes.any { it.id == last } }?.number ?: si.seasons.firstOrNull()?.number
        focusAfterDelay(playReq)
        // The TMDB lookup uses a cleaned title and the first four characters of the release date
        // as the year.
        val (title, year) = Backend.cleanTitleYear(si.series.name, si.series.releaseDate?.take(4))
        // A failed fetch leaves details null and matches related items against an empty list, but
        // TMDB is still marked settled below.
        val page = runCatching { Backend.fetchTmdbTvPage(app.deviceId, title, year) }.getOrNull()
        details = page?.first
        related = matchRelated(app, ContentKind.SERIES, si.series.id, page?.second.orEmpty())
        tmdbSettled.value = true
    }

    Box(Modifier.fillMaxSize().background(T.bg0)) {
        val si = info
        // The season whose number was chosen, else the first; null only when the series has no
        // seasons.
        val current = si?.seasons?.firstOrNull { it.number == seasonNo } ?: si?.seasons?.firstOrNull()
        if (si == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Shows a spinner until the load effect finishes, then the error text if nothing came
            // back.
            if (loading) CircularProgressIndicator(color = T.orange) else Text(s.couldntLoad, color = T.txt)
        } else {
            val series = si.series
            val d = details
            // The backdrop falls back to the poster.
            DetailBackdrop(series.backdrop ?: series.poster)
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(36.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Column {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            FocusButton(s.backSeries) { onCatalog() }
                            FocusButton(s.goHomeBtn) { onHome() }
                        }
                        Spacer(Modifier.height(20.dp))
                        DetailTitle(series.name, d?.logoUrl, tmdbSettled)
                        d?.tagline?.let { Text(it, color = T.orange2, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp)) }
                        // TMDB's score wins, formatted to one decimal in the default locale (7.46
                        // gives 7.5); failing that comes the Xtream rating, then a dash.
                        val score = d?.voteAverage?.let { "%.1f".format(it) } ?: series.rating ?: s.emptyDash
                        // Counts episodes across all seasons, not just the shown one.
                        val total = si.seasons.sumOf { it.episodes.size }
                        // listOfNotNull drops a missing year or genre from the badge line.
                        DetailMeta(listOfNotNull(s.seriesBadge, series.releaseDate?.take(4), series.genre, s.episodesCount(total), "★ $score"), d?.certBr, null)
                        Text(series.plot ?: s.emptyDash, color = T.txtMut, fontSize = 15.sp, lineHeight = 22.sp, maxLines = 4,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 720.dp).padding(top = 12.dp))
                        Spacer(Modifier.height(22.dp))
                        // Resume the newest episode in progress, else watch the shown season from its first episode.
                        val cont = mine.lastOrNull { it.positionSecs > 5 }
                        // Finds the season holding that episode, which may differ from the one
                        // shown; if the episode is in no season, Watch now replaces Resume.
                        val resumeSeason = cont?.let { c -> si.seasons.firstOrNull { se -> se.episodes.any { it.id == c.episodeId } } }
                        val resumeEp = resumeSeason?.episodes?.firstOrNull { it.id == cont?.episodeId }
                        val first = current?.episodes?.firstOrNull()
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Either play button carries playReq, so the focus requested after
                            // loading lands on whichever one is drawn.
                            if (cont != null && resumeSeason != null && resumeEp != null) {
                                FocusButton(s.resumeBig, focusRequester = playReq) { playEpisode(resumeSeason, onPlay, series, resumeEp, cont.positionSecs) }
                            } else if (current != null && first != null) {
                                FocusButton(s.watchNowBig, focusRequester = playReq) { playEpisode(current, onPlay, series, first, 0) }
                            }
                            val favKind = FavoriteKind.SERIES
                            // The label follows app.isFav, so it flips once toggleFav updates the
                            // favourites.
                            FocusButton(if (app.isFav(favKind, series.id)) s.faved else s.fav) {
                                app.toggleFav(Favorite(favKind, series.id, series.name, series.poster, null))
                            }
                        }
                        if (cont != null && resumeEp != null) ResumeProgress(cont)
                        if (si.seasons.isNotEmpty()) {
                            Spacer(Modifier.height(22.dp))
                            SectionLabel(s.seasonsHeader)
                            Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // A season button only changes seasonNo; current and the episode
                                // items below are recomputed from it.
                                si.seasons.forEach { se -> FocusButton("${s.season} ${se.number}") { seasonNo = se.number } }
                            }
                        }
                        if (current != null) {
                            Spacer(Modifier.height(18.dp))
                            SectionLabel(s.episodesSeason(current.number.toString()))
                        }
                    }
                }
                if (current != null) {
                    val eps = current.episodes
                    // One lazy item per episode of the shown season, keyed by episode id.
                    // EpisodeItemContent builds the row and is invoked with the item scope and
                    // index.
                    items(eps.size, key = ItemKeyAt({ e: Episode -> e.id }, eps), contentType = ItemContentTypeAt(NoContentType, eps)) {
                        EpisodeItemContent(eps, progress, app, series, current, onPlay, modalEp)(this, it)
                    }
                }
                // Cast and crew share one row, deduplicated by personKey with the first kept, so
                // someone listed as both appears once, in their cast position.
                val cast = (d?.let { it.cast + it.crew } ?: emptyList()).distinctBy(::personKey)
                if (cast.isNotEmpty()) item {
                    LazyRow(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        items(cast.size, key = ItemKeyMapper(::personKey, cast),
                            contentType = ItemContentTypeMapper(NoContentType, cast)) {
                            PersonItemContent(cast, onPerson)(this, it)
                        }
                    }
                }
                if (related.isNotEmpty()) item {
                    Column(Modifier.padding(top = 16.dp)) {
                        SectionLabel(s.relatedHeader)
                        LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Keys join the index and the item id, so entries such as "0:42" and
                            // "3:42" stay distinct even when the same item appears twice.
                            items(related.size, key = RelatedSeriesIndexedKeyMapping({ i, r -> "$i:${(r as RelatedMovie).itemId}" }, related),
                                contentType = RelatedSeriesIndexedDefaultContentType(related)) {
                                RelatedSeriesItemContent(related, relatedReq, onOpenSeries)(this, it)
                            }
                        }
                    }
                }
            }
            val ep = modalEp.value
            // Requires the shown season, because the chosen seconds are played with current as the
            // playlist; the modal is cleared before playing.
            if (ep != null && current != null) ResumeModal(ep, progress[ep.id]) { secs ->
                modalEp.value = null
                playEpisode(current, onPlay, series, ep, secs)
            }
        }
        // Drawn last, so it lies above the content and the modal.
        MobileBackButton(onBackFocus)
    }
}

/** Plays [episode] with its [season] as the playlist, from [resumeSecs]. */
internal fun playEpisode(season: SeriesSeason, onPlay: (PlayRequest) -> Unit, series: Series, episode: Episode, resumeSecs: Long) {
    // Every episode of the season becomes a playlist entry titled with the series and episode
    // names, with the episode still or else the series poster as its image.
    val items = season.episodes.map { PlayItem("${series.name} · ${it.title}", it.streamUrl, it.id, it.poster ?: series.poster) }
    // The chosen episode's position in that list; an id that is not found gives index 0.
    val index = season.episodes.indexOfFirst { it.id == episode.id }.coerceAtLeast(0)
    // The URL and episode id come from the episode itself, and the title and image from its
    // playlist entry. playlistIndex tells the player where in the season playback starts.
    onPlay(PlayRequest(title = items[index].title, url = episode.streamUrl, kind = "series", itemId = series.id,
        episodeId = episode.id, image = items[index].image, resumeSecs = resumeSecs, playlist = items, playlistIndex = index))
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = T.txtMut, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/** An episode line: still, number, title, plot, duration, progress bar and the watched tag. */
@Composable
fun EpisodeRow(episode: Episode, progress: ContinueItem?, watched: Boolean, onClick: () -> Unit) {
    val s = LocalStrings.current
    // Focus state, which drives the row highlight and the text colours.
    var f by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (f) Color(0x33FF7A29) else T.card)
            .onFocusChanged { f = it.isFocused }.clickable(onClick = onClick).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(160.dp)) {
            Box(Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(8.dp)).background(T.elevated), contentAlignment = Alignment.Center) {
                // Without a still, the episode number fills the thumbnail.
                if (!episode.poster.isNullOrBlank()) AsyncImage(model = episode.poster, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text("${episode.episode}", color = T.txtMut, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            // Duration for the bar: the saved one if positive, else the episode's, else 0. For
            // example, 600 s watched of 2 400 s fills a quarter of the bar.
            val dur = progress?.durationSecs?.takeIf { it > 0 } ?: episode.durationSecs ?: 0
            // The bar appears only with saved progress and a known duration; coerceIn keeps a
            // position past the end from overfilling it.
            if (progress != null && dur > 0) Box(Modifier.fillMaxWidth().height(3.dp).background(T.line)) {
                Box(Modifier.fillMaxWidth((progress.positionSecs.toFloat() / dur).coerceIn(0f, 1f)).height(3.dp).background(T.orange))
            }
        }
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(s.episodeLabel(episode.episode), color = if (f) T.orange2 else T.txtDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // Duration text is shown only for a positive length.
                episode.durationSecs?.takeIf { it > 0 }?.let { Text(durationText(it), color = T.txtDim, fontSize = 11.sp) }
                // The watched flag comes from the caller; this row does not derive it from
                // progress.
                if (watched) Text(s.watchedTag, color = Color(0xFF2ECC71), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(episode.title, color = if (f) T.white else T.txt, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            episode.plot?.let { Text(it, color = T.txtMut, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** A cast member of the series: round photo over name and role; opens the person when it has an id. */
@Composable
fun MiniPerson(person: TmdbPerson, onClick: (() -> Unit)?) {
    var f by remember { mutableStateOf(false) }
    // Clickable only when onClick is given, yet focus still highlights a person without one.
    Column(
        Modifier.width(96.dp).clip(RoundedCornerShape(10.dp)).background(if (f) Color(0x33FF7A29) else Color.Transparent)
            .onFocusChanged { f = it.isFocused }
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PersonPhoto(person, 64)
        Text(person.name, color = if (f) T.white else T.txt, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp))
        // The role line shows only when a role is known.
        person.role?.let { Text(it, color = T.txtDim, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** Asked when an episode with progress is chosen: resume where it stopped, or from the start. */
@Composable
private fun ResumeModal(ep: Episode, p: ContinueItem?, onPlay: (Long) -> Unit) {
    val s = LocalStrings.current
    val req = remember { FocusRequester() }
    // Keyed on the episode, so focus goes to Resume each time the modal opens for an episode.
    LaunchedEffect(ep) { focusAfterDelay(req) }
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(420.dp).clip(RoundedCornerShape(18.dp)).background(T.panel).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(s.episodeLabel(ep.episode), color = T.txtDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(ep.title, color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The progress line appears only with a saved position.
            if (p != null) ResumeProgress(p)
            // Resume uses the saved position, or 0 when none was passed, which plays the episode
            // from the start.
            FocusButton(s.resumeFromWhere, Modifier.fillMaxWidth(), req) { onPlay(p?.positionSecs ?: 0) }
            FocusButton(s.watchFromStart, Modifier.fillMaxWidth()) { onPlay(0) }
        }
    }
}
