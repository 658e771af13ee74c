package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.GridItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Filmes & Séries (VOD/SERIES): faixa de categorias à esquerda, grade à direita.
private const val COLS = 5
/**
 * Synthetic strip ids. They share one namespace with real category ids in activeCatId,
 * lastCategory and the strip's item keys, so a real category must never use one of these values.
 */
private const val CONT = "__cont__"
private const val FAV = "__fav__"
private const val SEARCH = "__search__"

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CatalogScreen(app: AppState, kind: ContentKind, onOpen: (String) -> Unit, onSearch: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val repo = app.repo ?: return
    val title = if (kind == ContentKind.VOD) LocalStrings.current.movies else LocalStrings.current.series

    // Lida UMA vez por entrada; depois é limpa pra não reaproveitar.
    val initialPending = remember { app.pendingFocusId }
    LaunchedEffect(Unit) { app.pendingFocusId = null }

    var realCats by remember { mutableStateOf<List<Category>>(emptyList()) }
    var activeCatId by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<GridItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var pageReady by remember { mutableStateOf(false) }

    val gridState = rememberLazyGridState()
    val catReq = remember { FocusRequester() }      // pílula da categoria ativa
    val restoreReq = remember { FocusRequester() }  // item específico a restaurar
    val firstReq = remember { FocusRequester() }    // 1º item da grade
    val navReq = remember { FocusRequester() }      // alvo da navegação por linha na grade
    val unlockReq = remember { FocusRequester() }   // botão Desbloquear
    val scope = rememberCoroutineScope()

    var focusedIndex by remember { mutableStateOf(-1) }
    var navTargetIndex by remember { mutableStateOf<Int?>(null) }
    var didInitialFocus by remember { mutableStateOf(false) }
    var pinCatId by remember { mutableStateOf<String?>(null) }

    val S = LocalStrings.current

    // Faixa: [BUSCA, CONTINUAR, FAVORITOS, categorias...]; no modo infantil sem a busca.
    val allCats = remember(realCats, app.kidsMode, S.lang) {
        (if (app.kidsMode) listOf(Category(CONT, S.catContinue, kind), Category(FAV, S.catFavorites, kind))
        else listOf(Category(SEARCH, S.catSearch, kind), Category(CONT, S.catContinue, kind), Category(FAV, S.catFavorites, kind))) + realCats
    }

    fun adult(id: String): Boolean = kind == ContentKind.VOD && app.isParentalVod(id)
    fun locked(id: String?): Boolean = id != null && adult(id) && !app.isUnlocked(id)

    LaunchedEffect(kind, app.kidsMode) {
        realCats = app.kidsVisibleCats(kind, repo.categories(kind))
        var id = realCats.firstOrNull()?.id
        if (initialPending != null) app.lastCategory[kind]?.let { id = it }
        activeCatId = id
    }
    // Reconcilia a categoria ativa quando categorySeq ou as categorias mudam.
    LaunchedEffect(app.categorySeq, realCats) {
        if (realCats.isNotEmpty()) app.resolveCategoryId(kind, realCats)?.let { activeCatId = it; app.pendingFocusId = null; app.clearPendingCategory() }
    }
    // Grava a seção visível (também a sintética — FAV/CONT), pra abrir a MESMA depois.
    LaunchedEffect(activeCatId) { activeCatId?.let { app.lastCategory[kind] = it } }
    // Keyed on app.unlockedCats too, so a successful PIN entry restarts this effect and loads the
    // grid that was just unlocked.
    LaunchedEffect(activeCatId, app.favorites, app.continueItems, app.unlockedCats) {
        val id = activeCatId ?: return@LaunchedEffect
        // Focusing a pill changes activeCatId, and that restarts this effect. Moving quickly down
        // the strip cancels each pending load during this pause, so only the pill where focus
        // settles gets fetched.
        delay(180)
        when (id) {
            FAV -> {
                val fk = if (kind == ContentKind.VOD) FavoriteKind.VOD else FavoriteKind.SERIES
                items = app.favorites.filter { it.kind == fk }.map { GridItem(it.itemId, it.name ?: "", it.image) }
                loading = false
                pageReady = true
            }
            CONT -> {
                val ik = if (kind == ContentKind.VOD) "vod" else "series"
                items = app.continueItems.filter { it.kind == ik }.map { GridItem(it.itemId, it.name ?: "", it.image) }
                loading = false
                pageReady = true
            }
            else -> {
                // Categoria adulta bloqueada: não carrega a grade até desbloquear com o PIN.
                if (locked(id)) { items = emptyList(); loading = false; pageReady = true; return@LaunchedEffect }
                // Only real categories show the spinner. FAV and CONT come from in-memory lists
                // and fill the grid straight away.
                loading = true
                items = if (kind == ContentKind.VOD) repo.vodGrid(id) else repo.seriesGrid(id)
                loading = false
                pageReady = true
            }
        }
    }
    // Foco inicial: sem item pendente vai pra pílula da categoria; com ele, rola até o item e foca nele
    // (ou volta pra pílula se o item não estiver na grade).
    LaunchedEffect(pageReady, loading, items.size) {
        // Re-keyed on items.size so it runs again once data arrives. didInitialFocus keeps it to
        // one successful placement per screen entry.
        if (!pageReady || loading || didInitialFocus) return@LaunchedEffect
        if (initialPending == null) {
            // requestFocus throws while the pill is not yet attached. Each failed attempt waits 50
            // ms, so the target gets about 300 ms to appear.
            repeat(6) { if (!runCatching { catReq.requestFocus(); true }.getOrDefault(false)) delay(50) }
            didInitialFocus = true
        } else {
            val idx = items.indexOfFirst { it.id == initialPending }
            if (idx < 0) {
                runCatching { catReq.requestFocus() }; didInitialFocus = true
            } else {
                // Only a composed item holds restoreReq, so scroll to it before requesting focus.
                gridState.scrollToItem(idx)   // garante o target composto
                // The first item is always attached to firstReq, so that requester is used for
                // index 0.
                val target = if (idx == 0) firstReq else restoreReq
                repeat(6) { if (!runCatching { target.requestFocus(); true }.getOrDefault(false)) delay(50) }
                didInitialFocus = true
            }
        }
    }

    // Ao focar um pôster, pré-aquece os dados do TMDB. Debounce de 450ms: cancela se o foco passar rápido.
    LaunchedEffect(focusedIndex) {
        val it = items.getOrNull(focusedIndex) ?: return@LaunchedEffect
        // The network prefetch runs only if focus stays on this poster for 450 ms. The result is
        // discarded, and runCatching keeps a failed fetch from reaching the UI.
        delay(450)
        val (cleanName, ty) = Backend.cleanTitleYear(it.name, it.year)
        runCatching { if (kind == ContentKind.VOD) Backend.fetchTmdbMoviePage(app.deviceId, null, cleanName, ty) else Backend.fetchTmdbTvPage(app.deviceId, cleanName, ty) }
    }

    // Navegação por linha: se o alvo não está composto, rola até ele e tenta o foco de novo.
    LaunchedEffect(navTargetIndex) {
        val t = navTargetIndex ?: return@LaunchedEffect
        // navReq is attached only to the item whose index equals navTargetIndex. It fails when
        // that row is scrolled out and not composed.
        val ok = runCatching { navReq.requestFocus(); true }.getOrDefault(false)
        if (ok) { navTargetIndex = null; return@LaunchedEffect }
        runCatching { gridState.animateScrollToItem(t) }
        delay(30)
        runCatching { navReq.requestFocus() }
        // Always cleared, so pressing toward the same index again still re-triggers this effect.
        navTargetIndex = null
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(T.bg0)) {
            Row(Modifier.fillMaxWidth().padding(start = 28.dp, top = 20.dp, bottom = 10.dp)) {
                Text(title, color = T.white, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            if (!pageReady) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = T.orange) }
                // Nothing below the title is composed until the first page is ready. Until then
                // the focus requesters have no targets.
                return@Column
            }
            Row(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
                // Faixa de categorias.
                CompositionLocalProvider(LocalBringIntoViewSpec provides centeredBringIntoView) {
                    LazyColumn(
                        modifier = Modifier.width(220.dp).fillMaxHeight().focusGroup(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        itemsIndexed(allCats, key = { _, cat -> cat.id }) { index, cat ->
                            val active = cat.id == activeCatId
                            // When no category is active yet, the first pill holds catReq so
                            // initial focus still has a target.
                            val isCatTarget = active || (activeCatId == null && index == 0)
                            var focused by remember { mutableStateOf(false) }
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .then(if (isCatTarget) Modifier.focusRequester(catReq) else Modifier)
                                    .onFocusChanged {
                                        focused = it.isFocused
                                        // Focus alone selects a category, with no click needed.
                                        // SEARCH is excluded so passing over it does not switch
                                        // the grid; it opens only on click.
                                        if (it.isFocused && cat.id != SEARCH) activeCatId = cat.id
                                    }
                                    .onKeyEvent { e ->
                                        // DIREITA entra na grade pelo 1º item.
                                        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight &&
                                            cat.id != SEARCH && items.isNotEmpty() && !locked(cat.id)
                                        ) {
                                            scope.launch {
                                                // Jump back to the top first so the item holding
                                                // firstReq is composed before it is focused.
                                                gridState.scrollToItem(0)
                                                runCatching { firstReq.requestFocus() }
                                            }
                                            true
                                        } else false
                                    }
                                    .background(if (focused) T.orange else Color.Transparent, RoundedCornerShape(8.dp))
                                    .clickable {
                                        when {
                                            cat.id == SEARCH -> onSearch()
                                            // Clicking a locked pill opens the PIN dialog rather
                                            // than selecting it. The category is already active
                                            // from focus, so the lock panel is showing.
                                            locked(cat.id) -> pinCatId = cat.id
                                            else -> activeCatId = cat.id
                                        }
                                    }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                            ) {
                                Text(
                                    cat.name,
                                    color = if (focused || active) T.white else T.txtMut,
                                    fontSize = 15.sp,
                                    fontWeight = if (active) FontWeight.Bold else null,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.width(14.dp))
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    if (locked(activeCatId)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("🔒", fontSize = 40.sp)
                                Text(LocalStrings.current.adultCategory, Modifier.padding(top = 8.dp), color = T.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(LocalStrings.current.requiresPin, Modifier.padding(top = 4.dp), color = T.txtMut, fontSize = 13.sp)
                                Spacer(Modifier.height(16.dp))
                                FocusButton(LocalStrings.current.unlock, Modifier, unlockReq) { pinCatId = activeCatId }
                            }
                        }
                    } else if (loading) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = T.orange) }
                    } else if (items.isEmpty()) {
                        val msg = when (activeCatId) {
                            CONT -> LocalStrings.current.nothingInProgress
                            FAV -> LocalStrings.current.noFavYet
                            else -> LocalStrings.current.nothingInCategory
                        }
                        Text(msg, Modifier.padding(20.dp), color = T.txtDim, fontSize = 14.sp)
                    } else {
                        CompositionLocalProvider(LocalBringIntoViewSpec provides centeredBringIntoView) {
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(COLS),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .focusGroup()
                                    // Sair pela ESQUERDA volta pra pílula da categoria.
                                    .focusProperties { exit = { direction -> if (direction == FocusDirection.Left) catReq else FocusRequester.Default } }
                                    .onKeyEvent { e ->
                                        if (e.type != KeyEventType.KeyDown || focusedIndex < 0) return@onKeyEvent false
                                        val target = when (e.key) {
                                            // Up and down move by index rather than by default
                                            // focus search. For example, with 5 columns, index 7
                                            // goes down to 12 and up to 2.
                                            Key.DirectionDown -> focusedIndex + COLS
                                            Key.DirectionUp -> focusedIndex - COLS
                                            else -> return@onKeyEvent false
                                        }
                                        // Past the first or last row the key is not consumed, so
                                        // default handling applies, such as exiting the grid.
                                        if (target !in items.indices) return@onKeyEvent false
                                        navTargetIndex = target
                                        true
                                    },
                                state = gridState,
                                contentPadding = PaddingValues(16.dp, 24.dp, 16.dp, 32.dp),
                                verticalArrangement = Arrangement.spacedBy(18.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // Lazy grid keys must be unique, so two items with the same id in
                                // one category would break composition.
                                itemsIndexed(items, key = { _, it -> it.id }) { index, item ->
                                    var focused by remember { mutableStateOf(false) }
                                    Box(
                                        Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(2f / 3f)
                                            .then(if (index == 0) Modifier.focusRequester(firstReq) else Modifier)
                                            .then(if (item.id == initialPending) Modifier.focusRequester(restoreReq) else Modifier)
                                            .then(if (index == navTargetIndex) Modifier.focusRequester(navReq) else Modifier)
                                            .onFocusChanged {
                                                focused = it.isFocused
                                                // focusedIndex drives both the prefetch debounce and
                                                // the row navigation above.
                                                if (it.isFocused) focusedIndex = index
                                            }
                                            .border(2.dp, if (focused) T.orange else Color.Transparent, RoundedCornerShape(8.dp))
                                            .clickable { onOpen(item.id) }
                                            .padding(8.dp),
                                        contentAlignment = Alignment.BottomStart,
                                    ) {
                                        Text(item.name, color = T.white, fontSize = 13.sp, maxLines = 2)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the column inside the Box so the dialog sits on top of the screen.
        pinCatId?.let { catId ->
            PinModal(
                app.parentalPin,
                onSuccess = {
                    app.unlockCat(catId)
                    pinCatId = null
                    scope.launch { runCatching { catReq.requestFocus() } }
                },
                onDismiss = { pinCatId = null },
            )
        }
        MobileBackButton(onBack)
    }
}
