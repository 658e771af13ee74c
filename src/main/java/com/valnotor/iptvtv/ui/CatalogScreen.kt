/*
 * Builds the movies or series catalog screen: a category strip on the left and a five-column
 * poster grid on the right. The strip lists synthetic entries (search, continue watching,
 * favorites) followed by the repository's real categories; choosing one sets activeCatId. Effects
 * keyed on that id fill the grid from favorites, continue-watching items or a repository fetch,
 * and they stop before fetching for adult categories that the PIN has not unlocked. Focus is
 * restored once per visit from app.pendingFocusId, otherwise it lands on the active pill. Up/down
 * keys move by grid row through navTargetIndex, and the PIN modal sits on top of everything while
 * pinCatId is set.
 */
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
import androidx.compose.ui.ExperimentalComposeUiApi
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
internal const val COLS = 5
/**
 * Ids of the synthetic strip entries; the load effect and the empty-grid message branch on CONT
 * and FAV, while SEARCH only appears as the strip's first entry when kids mode is off.
 */
internal const val CONT = "__cont__"
internal const val FAV = "__fav__"
internal const val SEARCH = "__search__"

/** A parental VOD category (series categories are never adult here). */
internal fun adult(kind: ContentKind, app: AppState, id: String): Boolean = kind == ContentKind.VOD && app.isParentalVod(id)

/** An adult category that the PIN has not unlocked yet; a null id is never locked. */
internal fun locked(app: AppState, kind: ContentKind, id: String?): Boolean = id != null && adult(kind, app, id) && !app.isUnlocked(id)

/**
 * Screen state lives in remembered MutableState objects, and several are passed as State holders
 * so that CatalogColumnContent, CatalogNavKeyHandler and CatalogItemContent can both read and
 * write them.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun CatalogScreen(app: AppState, kind: ContentKind, onOpen: (String) -> Unit, onSearch: () -> Unit, onBack: () -> Unit) {
    // The Back handler is registered before the repo check, so Back still works when repo is null
    // and nothing else is drawn.
    BackHandler(onBack = onBack)
    val repo = app.repo ?: return
    val title = if (kind == ContentKind.VOD) LocalStrings.current.movies else LocalStrings.current.series

    // Lida UMA vez por entrada; depois é limpa pra não reaproveitar.
    val initialPending = remember { app.pendingFocusId }
    // This runs after the first composition, so the remembered initialPending keeps its value
    // while the shared field is cleared for later entries.
    LaunchedEffect(Unit) { app.pendingFocusId = null }

    var realCats by remember { mutableStateOf<List<Category>>(emptyList()) }
    // The raw State object is kept so that the category strip can change the active category
    // directly.
    val activeCatIdState = remember { mutableStateOf<String?>(null) }
    var activeCatId by activeCatIdState
    val itemsState = remember { mutableStateOf<List<GridItem>>(emptyList()) }
    var items by itemsState
    var loading by remember { mutableStateOf(true) }
    // pageReady turns true after the first load finishes and is never reset here; until then the
    // whole body is a single spinner.
    var pageReady by remember { mutableStateOf(false) }

    val gridState = rememberLazyGridState()
    val catReq = remember { FocusRequester() }      // pílula da categoria ativa
    val restoreReq = remember { FocusRequester() }  // item específico a restaurar
    val firstReq = remember { FocusRequester() }    // 1º item da grade
    val navReq = remember { FocusRequester() }      // alvo da navegação por linha na grade
    val unlockReq = remember { FocusRequester() }   // botão Desbloquear
    val scope = rememberCoroutineScope()

    // -1 means no poster is focused; getOrNull(-1) returns null, so the prefetch effect does
    // nothing.
    val focusedIndexState = remember { mutableStateOf(-1) }
    var focusedIndex by focusedIndexState
    // Non-null means a row move is waiting to be carried out by the navigation effect below.
    val navTargetIndexState = remember { mutableStateOf<Int?>(null) }
    var navTargetIndex by navTargetIndexState
    // Guards the initial-focus effect so it acts only once, even though items.size and loading
    // keep changing.
    var didInitialFocus by remember { mutableStateOf(false) }
    // Non-null opens PinModal for that category id.
    val pinCatIdState = remember { mutableStateOf<String?>(null) }
    var pinCatId by pinCatIdState

    val S = LocalStrings.current

    // Faixa: [BUSCA, CONTINUAR, FAVORITOS, categorias...]; no modo infantil sem a busca.
    val allCats = remember(realCats, app.kidsMode, S.lang) {
        (if (app.kidsMode) listOf(Category(CONT, S.catContinue, kind), Category(FAV, S.catFavorites, kind))
        else listOf(Category(SEARCH, S.catSearch, kind), Category(CONT, S.catContinue, kind), Category(FAV, S.catFavorites, kind))) + realCats
    }

    fun locked(id: String?): Boolean = locked(app, kind, id)

    // Reloads the real categories whenever kind or kidsMode changes and resets the active
    // category. Example: when the screen is re-entered with a pending item and lastCategory[kind]
    // is FAV, the screen opens on FAV instead of the first real category.
    LaunchedEffect(kind, app.kidsMode) {
        realCats = app.kidsVisibleCats(kind, repo.categories(kind))
        // With no real category (kids mode can filter out every one), the strip opens on CONT.
        var id = realCats.firstOrNull()?.id ?: CONT
        // The last category is restored only when returning to a specific item; a fresh entry
        // always starts at the first category.
        if (initialPending != null) app.lastCategory[kind]?.let { id = it }
        activeCatId = id
    }
    // Reconcilia a categoria ativa quando categorySeq ou as categorias mudam.
    LaunchedEffect(app.categorySeq, realCats) {
        // When resolveCategoryId returns null, the active category stays as it is; when it returns
        // an id, it also cancels any pending item focus and the pending category.
        if (realCats.isNotEmpty()) app.resolveCategoryId(kind, realCats)?.let { activeCatId = it; app.pendingFocusId = null; app.clearPendingCategory() }
    }
    // Grava a seção visível (também a sintética — FAV/CONT), pra abrir a MESMA depois.
    LaunchedEffect(activeCatId) { activeCatId?.let { app.lastCategory[kind] = it } }
    // Keyed on favorites, continue items and unlocked categories as well, so the grid refreshes
    // when any of them change. The 180 ms delay acts as a debounce: each change of activeCatId
    // cancels the running effect, so quickly scrolling the strip only loads the category where the
    // user stops.
    LaunchedEffect(activeCatId, app.favorites, app.continueItems, app.unlockedCats) {
        val id = activeCatId ?: return@LaunchedEffect
        delay(180)
        when (id) {
            FAV -> {
                // Favorites are stored with their own kind enum, so the screen kind is mapped
                // before filtering.
                val fk = if (kind == ContentKind.VOD) FavoriteKind.VOD else FavoriteKind.SERIES
                // A missing name becomes an empty string for the grid item.
                items = app.favorites.filter { it.kind == fk }.map { GridItem(it.itemId, it.name ?: "", it.image) }
                loading = false
                pageReady = true
            }
            CONT -> {
                // Continue-watching entries use plain string kinds, "vod" or "series", instead of
                // an enum.
                val ik = if (kind == ContentKind.VOD) "vod" else "series"
                items = app.continueItems.filter { it.kind == ik }.map { GridItem(it.itemId, it.name ?: "", it.image) }
                loading = false
                pageReady = true
            }
            else -> {
                // Categoria adulta bloqueada: não carrega a grade até desbloquear com o PIN.
                if (locked(id)) { items = emptyList(); loading = false; pageReady = true; return@LaunchedEffect }
                // The spinner is set before the suspending fetch, so the previous category's grid
                // is hidden while the new one loads.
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
        // Waits until the first real load has finished; after the first success it ignores further
        // item updates.
        if (!pageReady || loading || didInitialFocus) return@LaunchedEffect
        if (initialPending == null) {
            // requestFocus throws while the pill is not yet attached; each failed try waits 50 ms,
            // for at most six tries.
            repeat(6) { if (!runCatching { catReq.requestFocus(); true }.getOrDefault(false)) delay(50) }
            didInitialFocus = true
        } else {
            // When the pending item is missing from the grid (for example, removed from
            // favorites), focus falls back to the category pill.
            val idx = items.indexOfFirst { it.id == initialPending }
            if (idx < 0) {
                runCatching { catReq.requestFocus() }; didInitialFocus = true
            } else {
                // Scrolling first makes sure the target cell is composed, so its FocusRequester is
                // attached before focus is requested.
                gridState.scrollToItem(idx)   // garante o target composto
                // Index 0 uses firstReq, so the first cell's requester is the one asked for focus;
                // any other index uses restoreReq.
                val target = if (idx == 0) firstReq else restoreReq
                repeat(6) { if (!runCatching { target.requestFocus(); true }.getOrDefault(false)) delay(50) }
                didInitialFocus = true
            }
        }
    }

    // Ao focar um pôster, pré-aquece os dados do TMDB. Debounce de 450ms: cancela se o foco passar rápido.
    LaunchedEffect(focusedIndex) {
        // getOrNull covers both -1 and an index left stale after the list shrank.
        val item = items.getOrNull(focusedIndex) ?: return@LaunchedEffect
        // If focus moves on within 450 ms, this effect is cancelled and no request is sent.
        delay(450)
        val (cleanName, year) = Backend.cleanTitleYear(item.name, item.year)
        // The result is discarded and failures are swallowed; only the side effect of the fetch is
        // wanted.
        runCatching { if (kind == ContentKind.VOD) Backend.fetchTmdbMoviePage(app.deviceId, null, cleanName, year) else Backend.fetchTmdbTvPage(app.deviceId, cleanName, year) }
    }

    // Navegação por linha: se o alvo não está composto, rola até ele e tenta o foco de novo.
    LaunchedEffect(navTargetIndex) {
        val t = navTargetIndex ?: return@LaunchedEffect
        // If the target cell is already on screen, one focus request is enough.
        val ok = runCatching { navReq.requestFocus(); true }.getOrDefault(false)
        if (ok) { navTargetIndex = null; return@LaunchedEffect }
        // Otherwise the grid scrolls to the target, then waits 30 ms so the cell can compose and
        // attach navReq before focus is tried again.
        runCatching { gridState.animateScrollToItem(t) }
        delay(30)
        runCatching { navReq.requestFocus() }
        // Reset even on failure, so that a later move to the same index changes the key and
        // relaunches the effect.
        navTargetIndex = null
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(T.bg0)) {
            Row(Modifier.fillMaxWidth().padding(start = 28.dp, top = 20.dp, bottom = 10.dp)) {
                Text(title, color = T.white, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            // Nothing but the title and the spinner is shown until the first category has loaded.
            if (!pageReady) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = T.orange) }
                return@Column
            }
            Row(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
                // Faixa de categorias: contagens e cadeado; OK numa categoria bloqueada pede o PIN.
                CatalogColumnContent(scope, gridState, itemsState, firstReq, allCats, app, kind, repo, catReq, onSearch, activeCatIdState, pinCatIdState)()
                Spacer(Modifier.width(14.dp))
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // A locked category shows an unlock panel instead of the grid; the load effect
                    // has already emptied items for it.
                    if (locked(activeCatId)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("🔒", fontSize = 40.sp)
                                Text(LocalStrings.current.adultCategory, Modifier.padding(top = 8.dp), color = T.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(LocalStrings.current.requiresPin, Modifier.padding(top = 4.dp), color = T.txtMut, fontSize = 13.sp)
                                Spacer(Modifier.height(16.dp))
                                // Pressing Unlock only sets pinCatId; the modal drawn at the end
                                // of the Box handles the PIN itself.
                                FocusButton(LocalStrings.current.unlock, Modifier, unlockReq) { pinCatId = activeCatId }
                            }
                        }
                    } else if (loading) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = T.orange) }
                    } else if (items.isEmpty()) {
                        // The empty message depends on which kind of section is active.
                        val msg = when (activeCatId) {
                            CONT -> LocalStrings.current.nothingInProgress
                            FAV -> LocalStrings.current.noFavYet
                            else -> LocalStrings.current.nothingInCategory
                        }
                        Text(msg, Modifier.padding(20.dp), color = T.txtDim, fontSize = 14.sp)
                    } else {
                        // Provides centeredBringIntoView as the bring-into-view spec for the
                        // grid's focus-driven scrolling.
                        CompositionLocalProvider(LocalBringIntoViewSpec provides centeredBringIntoView) {
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(COLS),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .focusGroup()
                                    // Sair pela ESQUERDA volta pra pílula da categoria.
                                    .focusProperties { exit = { direction -> if (direction == FocusDirection.Left) catReq else FocusRequester.Default } }
                                    // Up and down move by a row of the grid, by index.
                                    .onKeyEvent(CatalogNavKeyHandler(focusedIndexState, itemsState, navTargetIndexState)),
                                state = gridState,
                                contentPadding = PaddingValues(16.dp, 24.dp, 16.dp, 32.dp),
                                verticalArrangement = Arrangement.spacedBy(18.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // Item ids are the lazy keys, so they must be unique within items;
                                // Compose rejects duplicate keys.
                                itemsIndexed(items, key = { _, it -> it.id }) { index, _ ->
                                    CatalogItemContent(items, onOpen, navReq, firstReq, initialPending, restoreReq, focusedIndexState, navTargetIndexState)(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
        // On success, the category is unlocked, the modal is closed and focus returns to the pill.
        // Because the load effect is keyed on app.unlockedCats, the grid loads once that set
        // changes.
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
        // Drawn last in the Box, so it sits above the catalog and the PIN modal.
        MobileBackButton(onBack)
    }
}
