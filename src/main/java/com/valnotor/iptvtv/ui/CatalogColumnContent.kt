/*
 * Draws the 250dp-wide, vertically scrollable category column of a catalog screen, with one
 * SideRow per category and an optional item-count subtitle. The column owns no state. It reads and
 * writes MutableStates and FocusRequesters passed in by the caller. Focusing a row makes it the
 * active category through activeCatId. Clicking a row either opens search or selects the category
 * and may set pinFor. Pressing right hands focus to the grid's first cell.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.GridItem
import com.valnotor.iptvtv.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CatalogColumnContent(
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val items: MutableState<List<GridItem>>,
    private val firstReq: FocusRequester,
    private val categories: List<Category>,
    private val app: AppState,
    private val kind: ContentKind,
    private val repo: Repository,
    private val catReq: FocusRequester,
    private val onSearch: () -> Unit,
    private val activeCatId: MutableState<String?>,
    private val pinFor: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.width(250.dp).fillMaxHeight()
                .onKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight && items.value.isNotEmpty()) {
                        // Scroll the grid to its start, then move focus to the first cell
                        scope.launch { gridState.scrollToItem(0); delay(50); runCatching { firstReq.requestFocus() } }
                        // Consuming the key stops the default focus search from also moving right.
                        // With an empty grid the key is not consumed, so normal focus handling
                        // applies.
                        true
                    } else false
                }
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(14.dp))
            categories.forEach { c ->
                val isActive = c.id == activeCatId.value
                val isSearch = c.id == SEARCH
                // Only the search row gets a null count, which leaves it without a subtitle. Other
                // ids count entries from app state or the repository, matching the current kind.
                val count = when (c.id) {
                    SEARCH -> null
                    // Continue entries are matched by kind string: VOD counts entries marked
                    // "vod", and any other kind counts "series".
                    CONT -> app.continueItems.count { it.kind == if (kind == ContentKind.VOD) "vod" else "series" }
                    FAV -> app.favorites.count { it.kind == if (kind == ContentKind.VOD) FavoriteKind.VOD else FavoriteKind.SERIES }
                    else -> if (kind == ContentKind.VOD) repo.vodCount(c.id) else repo.seriesCount(c.id)
                }
                val s = LocalStrings.current
                // adult() decides, per category and kind, whether the name gets a lock prefix. The
                // name itself is left as is.
                val lockTag = if (adult(kind, app, c.id)) "🔒 " else ""
                // Only the active row carries catReq, so requesting catReq elsewhere returns focus
                // to the currently selected category. Focusing the search row does not change
                // activeCatId; only clicking it runs onSearch. Clicking any other row selects it
                // first and then sets pinFor when locked() reports it.
                SideRow(
                    name = lockTag + c.name,
                    subtitle = if (count != null) (if (kind == ContentKind.VOD) s.countMovies(count) else s.countSeriesN(count)) else null,
                    active = isActive,
                    modifier = if (isActive) Modifier.focusRequester(catReq) else Modifier,
                    onFocused = { if (!isSearch) activeCatId.value = c.id },
                    onClick = {
                        if (isSearch) onSearch()
                        else { activeCatId.value = c.id; if (locked(app, kind, c.id)) pinFor.value = c.id }
                    },
                )
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
