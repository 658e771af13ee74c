/*
 * Shows one actor's detail screen. Whenever personId changes, it fetches the person from Backend,
 * checks each filmography credit against the local catalog through repo.matchLocal, and stores the
 * updated credits in state that drives the layout. While loading, a spinner shows. If the fetch
 * fails, a message shows. Otherwise the screen shows a photo and bio header, a row of credits
 * found locally, and a row with the whole filmography. Cards route through openCredit, which opens
 * matched credits by kind. A single FocusRequester is attached to the first card of the first
 * visible row and requested once loading ends.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.valnotor.iptvtv.data.ActorCredit
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.TmdbPersonDetails

// Actor detail: photo + bio, then the credits found in the local catalog, then the full
// filmography. Credits that match a local item open it; the rest are informational.
@Composable
fun ActorDetailScreen(
    app: AppState, personId: String, name: String,
    onOpenMovie: (itemId: String) -> Unit,
    onOpenSeries: (itemId: String) -> Unit,
    onBack: () -> Unit,
) {
    // Takes over system back so it calls onBack instead of the default activity handling.
    BackHandler { onBack() }
    // Repo used to match credits against the local catalog.
    val repo = app.repo
    // Keyed on personId, so moving to another actor discards the previous person, credits and
    // loading flag instead of showing them during the new fetch.
    var person by remember(personId) { mutableStateOf<TmdbPersonDetails?>(null) }
    var credits by remember(personId) { mutableStateOf<List<ActorCredit>>(emptyList()) }
    var loading by remember(personId) { mutableStateOf(true) }
    // Not keyed, and shared by both rows; at most one card attaches it at a time, chosen by the
    // row conditions below.
    val fr = remember { FocusRequester() }

    LaunchedEffect(personId) {
        // Resets all three before fetching so that, when personId changes, the spinner shows
        // rather than the previous actor's data.
        loading = true; person = null; credits = emptyList()
        // runCatching turns any exception from the fetch into null, which the layout shows as the
        // could-not-load message.
        person = runCatching { Backend.fetchPerson(app.deviceId, personId) }.getOrNull()
        credits = (person?.filmography ?: emptyList()).map { c ->
            val kind = if (c.kind == "tv") ContentKind.SERIES else ContentKind.VOD
            // repo may be null, in which case no credit gets a localItemId and only the
            // filmography row appears.
            val m = repo?.matchLocal(kind, c.title, c.year)
            // The credit's own poster wins and the local poster only fills a gap. For example, a
            // credit with a null poster matched to an item with poster "a" ends up with poster
            // "a".
            if (m != null) c.copy(localItemId = m.id, poster = c.poster ?: m.poster) else c
        }
        // Cleared before the focus request so the rows can compose and attach the requester during
        // the delay.
        loading = false
        // Waits for the cards to attach. When the fetch failed or the credit list is empty no card
        // holds the requester, the failed request is dropped, and the screen opens with nothing
        // focused.
        focusAfterDelay(fr)
    }

    // Binds the screen's callbacks once so each card's click only has to pass its credit.
    fun open(c: ActorCredit) = openCredit(onOpenSeries, onOpenMovie, c)

    Box(Modifier.fillMaxSize().background(T.bg0)) {
        // Optional backdrop from the person's photo
        val photoUrl = person?.photo?.takeIf { it.isNotBlank() }
        // The backdrop and gradient are drawn only for a non-blank photo URL; otherwise the plain
        // bg0 fill remains.
        if (photoUrl != null) {
            val ctx = LocalContext.current
            AsyncImage(
                model = ImageRequest.Builder(ctx).data(photoUrl).size(720, 1080).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxHeight().fillMaxWidth(0.55f).align(Alignment.CenterEnd),
                contentScale = ContentScale.Crop,
            )
            // Runs from opaque bg0 on the left to translucent tints on the right, so the text
            // column stays readable while the photo on the right 55% shows through.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        listOf(
                            T.bg0,
                            T.bg0,
                            Color(0xE6140414),
                            Color(0x99140414)
                        )
                    )
                )
            )
        }

        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = T.orange)
            }
            else -> {
                val p = person
                // A null person after loading means the fetch threw or returned nothing.
                if (p == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(LocalStrings.current.couldntLoadActor, color = T.txt)
                    }
                } else {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                            .padding(36.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Photo + bio
                        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier.size(168.dp, 220.dp).clip(RoundedCornerShape(14.dp))
                                    .background(T.card),
                                contentAlignment = Alignment.Center
                            ) {
                                // Without a photo, the card shows the name's first letter
                                // uppercased; an empty name leaves the box blank.
                                if (!p.photo.isNullOrBlank()) AsyncImage(model = p.photo, contentDescription = p.name,
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                else Text(p.name.take(1).uppercase(), color = T.txtMut, fontSize = 56.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.weight(1f)) {
                                Text(p.name, color = T.white, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                                // The department "Acting" is replaced by the localized role word;
                                // any other department is shown as it is.
                                val whoBit = p.knownFor?.let { if (it == "Acting") LocalStrings.current.actorRole else it }
                                val born = p.birthday?.let { LocalStrings.current.bornPrefix(fmtDate(it)) }
                                // For example, knownFor "Acting", birthday "1970-05-03" and no
                                // birthplace give the role word, then "   ·   ", then the born
                                // prefix with "03/05/1970". If all three are null the string is
                                // empty and the line is skipped.
                                val facts = listOfNotNull(whoBit, born, p.placeOfBirth).joinToString("   ·   ")
                                if (facts.isNotBlank()) Text(facts, color = T.txtMut, fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 6.dp))
                                if (!p.biography.isNullOrBlank()) {
                                    Spacer(Modifier.height(12.dp))
                                    // The biography is capped at seven lines with an ellipsis so
                                    // the header keeps a bounded height.
                                    Text(p.biography!!, color = T.txtMut, fontSize = 14.sp, lineHeight = 21.sp,
                                        maxLines = 7, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }

                        // Credits found in the local catalog come first; the full filmography follows.
                        val available = credits.filter { it.localItemId != null }
                        // The row is omitted when nothing matched, which also moves initial focus
                        // to the filmography row.
                        if (available.isNotEmpty()) {
                            Spacer(Modifier.height(24.dp)); SectionLabel(LocalStrings.current.availableInList(available.size)); Spacer(Modifier.height(8.dp))
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Only index 0 of this row takes the focus requester.
                                itemsIndexed(available) { i, c ->
                                    CreditCard(c, inList = true, modifier = if (i == 0) Modifier.focusRequester(fr) else Modifier) { open(c) }
                                }
                            }
                        }

                        // Full filmography
                        if (credits.isNotEmpty()) {
                            Spacer(Modifier.height(22.dp)); SectionLabel(LocalStrings.current.filmography); Spacer(Modifier.height(8.dp))
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Matched credits appear here a second time with their badge. This
                                // row's first card takes the requester only when the available row
                                // is absent, so the requester is never attached twice.
                                itemsIndexed(credits) { i, c ->
                                    CreditCard(
                                        c, inList = c.localItemId != null,
                                        modifier = if (available.isEmpty() && i == 0) Modifier.focusRequester(fr) else Modifier
                                    ) { open(c) }
                                }
                            }
                        }
                        Spacer(Modifier.height(20.dp))
                    }
                    // Drawn after the column inside the Box so it sits on top, and only in the
                    // loaded state.
                    MobileBackButton(onBack)
                }
            }
        }
    }
}

// Opens the matched local item (series vs movie route); unmatched credits do nothing.
internal fun openCredit(onOpenSeries: (String) -> Unit, onOpenMovie: (String) -> Unit, c: ActorCredit) {
    // Unmatched credits return here, so clicking them has no effect.
    val id = c.localItemId ?: return
    // Uses the same "tv" test as the matching step, so a credit matched as a series opens the
    // series route.
    if (c.kind == "tv") onOpenSeries(id) else onOpenMovie(id)
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = T.txtMut, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

@Composable
internal fun CreditCard(c: ActorCredit, inList: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Local focus flag that drives the highlight background and the title color.
    var f by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable so it observes the focus of the clickable's focus
    // target. The caller's modifier comes first, so the focus requester attaches to the whole
    // card.
    Column(
        modifier = modifier.width(116.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (f) Color(0x33FF7A29) else Color.Transparent)
            .onFocusChanged { f = it.isFocused }
            .clickable { onClick() }
            .padding(4.dp),
    ) {
        // A 2:3 poster box with badges overlaid in opposite top corners.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))
                .background(T.card),
            contentAlignment = Alignment.TopStart
        ) {
            val poster = c.poster
            // With no poster, the card-colored background shows under the badges.
            if (poster != null) AsyncImage(model = poster, contentDescription = c.title,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (inList) {
                Box(
                    Modifier.align(Alignment.TopStart).padding(5.dp).clip(CircleShape).background(Color(0xCC2ECC71))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) { Text(LocalStrings.current.inListBadge, color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Bold) }
            }
            if (c.kind == "tv") {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(5.dp).clip(RoundedCornerShape(4.dp))
                        .background(Color(0xCC6366F1)).padding(horizontal = 5.dp, vertical = 2.dp)
                ) { Text(LocalStrings.current.seriesBadge, color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // Title color has three levels: white when focused, txt when the credit is in the local
        // list, and dim otherwise.
        Text(c.title, color = if (f) T.white else if (inList) T.txt else T.txtDim,
            fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        // A blank character is treated as absent. For example, year "2010" and character "" give
        // "2010", and both missing give an empty string, so the subtitle line is skipped.
        val sub = listOfNotNull(c.year, c.character?.ifBlank { null }).joinToString(" · ")
        if (sub.isNotBlank()) Text(sub, color = T.txtDim, fontSize = 9.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Reorders the three dash-separated parts, so "1970-05-03" becomes "03/05/1970"; input that does
 * not split into exactly three parts, such as "1970", is returned unchanged.
 */
private fun fmtDate(iso: String): String {
    // yyyy-mm-dd → dd/mm/yyyy
    val p = iso.split("-"); return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}
