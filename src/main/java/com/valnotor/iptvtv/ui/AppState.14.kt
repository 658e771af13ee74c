package com.valnotor.iptvtv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.Category
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import kotlinx.coroutines.launch

// This file shows part of the class AppState. This part holds reminder dismissal,
// library refresh, favourites, continue-watching and watched marks, plus search
// and category request handling.
// Members from other parts that this code uses:
//   fun setFavorites(list: List<Favorite>)
//   fun getFavorites(): List<Favorite>
//   fun setContinueItems(list: List<ContinueItem>)
//   fun getContinueItems(): List<ContinueItem>
//   fun setRecentChannels(list: List<RecentChannel>)
//   private fun setDueReminder(reminder: Reminder?)
//   fun getDueReminder(): Reminder?
//   private fun setPendingPlayChannel(channel: LiveChannel?)
//   fun setWatched(set: Set<String>)
//   fun getWatched(): Set<String>
//   private fun wkey(kind: String, itemId: String, episodeId: String?): String
//   suspend fun refreshParentalCats()
//   private fun norm(s: String): String
class AppState : ViewModel() {
    var deviceId = "unknown"; private set

    // Evito di riproporre lo stesso promemoria se il server non ha ancora ack
    private val handledReminderIds = hashSetOf<String>()

    /**
     * The id is recorded before the delete. A failed delete is swallowed but still keeps this
     * reminder from coming back.
     */
    fun dismissDueReminder() { val r = dueReminder ?: return; dueReminder = null;  handledReminderIds.add(r.id); viewModelScope.launch { runCatching { Backend.deleteReminder(deviceId, r.id) } } }

    fun consumePendingPlay() {
        pendingPlayChannel = null;
    }

    fun refreshLibrary() {
        // The fetches run one after another in a single coroutine, each waiting for the previous
        // one.
        viewModelScope.launch {
            favorites = Backend.fetchFavorites(deviceId)
            continueItems = Backend.fetchContinue(deviceId)
            refreshParentalCats()
            watched = Backend.fetchWatched(deviceId)
            recentChannels = Backend.fetchRecent(deviceId)
        }
    }

    fun isFav(kind: FavoriteKind, itemId: String) =
        favorites.any { it.kind == kind && it.itemId == itemId }

    fun toggleFav(fav: Favorite) {
        // Local state flips first, and the backend is sent the new state, not the old one.
        val was = isFav(fav.kind, fav.itemId)
        favorites = if (was) favorites.filterNot { it.kind == fav.kind && it.itemId == fav.itemId }
                    else favorites + fav
        viewModelScope.launch { Backend.setFavorite(deviceId, fav, !was) }
    }

    fun saveContinue(item: ContinueItem) {
        // Keeps at most one entry per kind, itemId and episodeId. The newest entry goes to the end
        // of the list.
        continueItems = continueItems
            .filterNot { it.kind == item.kind && it.itemId == item.itemId && it.episodeId == item.episodeId } + item
        viewModelScope.launch { Backend.saveContinue(deviceId, item) }
    }

    // Segna come visto e toglie l'elemento da "Continua a guardare"
    fun markWatched(kind: String, itemId: String, episodeId: String?) {
        watched = watched + wkey(kind, itemId, episodeId)
        // episodeId is compared exactly, so a null only removes entries that also have no episode.
        continueItems = continueItems.filterNot { it.kind == kind && it.itemId == itemId && it.episodeId == episodeId }
        viewModelScope.launch { Backend.addWatched(deviceId, kind, itemId, episodeId) }
    }

    // --- Ricerca ---
    var pendingSearchQuery by mutableStateOf<String?>(null); private set
    /**
     * Bumped on every call, even when the query is unchanged, so observers keyed on the counter
     * see a repeated search.
     */
    var searchSeq by mutableStateOf(0); private set

    var pendingCategoryName by mutableStateOf<String?>(null); private set
    var pendingCategoryKind by mutableStateOf<ContentKind?>(null); private set
    var categorySeq by mutableStateOf(0); private set

    fun setSearchQuery(q: String) {
        pendingSearchQuery = q; searchSeq++;
    }

    fun consumeSearchQuery(): String? {
        val q = pendingSearchQuery; pendingSearchQuery = null; return q
    }

    // Richiesta di aprire la categoria `name` tra quelle di tipo `kind`.
    fun requestCategory(name: String, kind: ContentKind) {
        pendingCategoryName = name; pendingCategoryKind = kind; categorySeq++
    }

    // Trova la categoria di tipo `kind` corrispondente al nome richiesto:
    // prima uguale, poi che inizia col nome, poi che contiene tutte le parole, poi che contiene il nome.
    fun resolveCategoryId(kind: ContentKind, all: List<Category>): String? {
        // A pending request only resolves for its own kind, so a screen of another kind gets null
        // and leaves it pending.
        if (pendingCategoryKind != kind) return null
        val name = pendingCategoryName ?: return null
        val wanted = norm(name).takeIf { it.isNotBlank() } ?: return null
        val exact = all.firstOrNull { norm(it.name) == wanted }
        val starts = all.firstOrNull { norm(it.name).startsWith(wanted) }
        val contains = all.firstOrNull { norm(it.name).contains(wanted) }
        // Words shorter than 2 characters are dropped. If every word is that short, the all-words
        // tier can never match.
        val words = wanted.split(" ").filter { it.length >= 2 }
        val allWords = all.firstOrNull { cat -> val n = norm(cat.name); words.isNotEmpty() && words.all { n.contains(it) } }
        // Match precedence is exact name, then prefix, then every word present, then plain
        // substring. The first category in list order wins within each tier.
        return (exact ?: starts ?: allWords ?: contains)?.id
    }

    fun clearPendingCategory() {
        pendingCategoryName = null; pendingCategoryKind = null;
    }
}
