package com.valnotor.iptvtv.data

import java.text.Normalizer
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Data access over an Xtream account, with in-memory caches per content type. */
class Repository(val config: IptvConfig) {
    /**
     * The client exists only for type "xtream" with server URL, username and password all present.
     * Otherwise every fetch below yields null, an empty list or 0.
     */
    private val xt = if (config.type == "xtream" && config.serverUrl != null &&
        config.username != null && config.password != null
    ) XtreamClient(config.serverUrl, config.username, config.password) else null

    val supportsVod = xt != null
    val supportsSeries = xt != null

    private val vodCache = HashMap<String, List<Movie>>()
    private val seriesCache = HashMap<String, List<Series>>()
    private val vodMutex = Mutex()
    private val seriesMutex = Mutex()

    @Volatile private var account: XtreamAccount? = null

    /** Account info, cached once it has been fetched successfully. */
    suspend fun accountInfo(): XtreamAccount? {
        // Only a successful fetch is cached. A null result is fetched again on the next call.
        account?.let { return it }
        val x = xt ?: return null
        val info = x.accountInfo() ?: return null
        account = info
        return info
    }

    suspend fun categories(kind: ContentKind): List<Category> {
        val x = xt ?: return emptyList()
        return when (kind) {
            ContentKind.LIVE -> x.liveCategories()
            ContentKind.VOD -> x.vodCategories()
            ContentKind.SERIES -> x.seriesCategories()
        } ?: emptyList()
    }

    /**
     * Whole-live-catalog preload: one call for all live streams, grouped by
     * category. Makes every category's count and channel list instant.
     */
    @Volatile private var liveByCat: Map<String, List<LiveChannel>>? = null
    private val liveMutex = Mutex()

    /** Returns true when the whole live catalog is in memory. On a failed
     *  fetch it returns false and leaves the cache null so the next call
     *  retries. */
    suspend fun preloadLive(): Boolean {
        if (liveByCat != null) return true
        return liveMutex.withLock {
            // This is checked again under the lock, so concurrent callers wait for the first fetch
            // instead of issuing their own.
            if (liveByCat != null) return@withLock true
            val x = xt ?: return@withLock false
            val all = x.liveStreamsOrNull() ?: return@withLock false
            // Channels without a category are grouped under the "" key.
            liveByCat = all.groupBy { it.categoryId ?: "" }
            true
        }
    }

    /**
     * Returns 0 before preloadLive succeeds or for an unknown category.
     */
    fun liveCount(categoryId: String): Int = liveByCat?.get(categoryId)?.size ?: 0
    fun liveTotal(): Int = liveByCat?.values?.sumOf { it.size } ?: 0

    /** Best games/events category guess, chosen from already-cached live
     *  data (call after preloadLive()). Score = its channels parsed as game
     *  events (at least 2 required), plus a bonus of 100 for a
     *  football/events-sounding name; the highest score wins. Returns null
     *  when nothing qualifies. */
    fun detectGamesCategory(categories: List<Category>): String? {
        val by = liveByCat ?: return null
        var best: String? = null
        var bestScore = 0
        val kw = listOf(
            "jogo", "futebol", "copa", "copa do mundo", "mundial", "mundo", "fifa", "evento",
            "ao vivo", "brasileir", "libertad", "champion", "do dia",
        )
        for (c in categories) {
            val chans = by[c.id] ?: continue
            val evs = GamesParser.parse(chans).size
            if (evs < 2) continue
            val n = c.name.lowercase()
            val bonus = if (kw.any { n.contains(it) }) 100 else 0
            val score = evs + bonus
            // The comparison is strict, so on a tie the earlier category in the list keeps the
            // win.
            if (score > bestScore) { bestScore = score; best = c.id }
        }
        return best
    }

    /** Fetch one games/events category's channels on demand and store them
     *  in the live cache; an empty result leaves the cache untouched. */
    suspend fun refreshGames(categoryId: String): List<LiveChannel> {
        val x = xt ?: return emptyList()
        val chans = x.liveStreams(categoryId) ?: return emptyList()
        // An empty result is returned without replacing the preloaded channels for that category.
        if (chans.isEmpty()) return chans
        liveMutex.withLock {
            // A new map is built and swapped in whole, so readers of the volatile field never see
            // a map being modified.
            val next = (liveByCat ?: emptyMap<String, List<LiveChannel>>()).toMutableMap()
            next[categoryId] = chans
            liveByCat = next
        }
        return chans
    }

    fun liveChannelById(id: String): LiveChannel? =
        liveByCat?.values?.firstNotNullOfOrNull { list -> list.firstOrNull { it.id == id } }

    suspend fun liveChannels(categoryId: String?): List<LiveChannel> {
        // A failed preload leaves the cache null, and an empty list is returned.
        if (liveByCat == null) preloadLive()
        val by = liveByCat ?: return emptyList()
        return if (categoryId == null) by.values.flatten() else by[categoryId] ?: emptyList()
    }

    suspend fun movies(categoryId: String): List<Movie> {
        vodCache[categoryId]?.let { return it }
        return vodMutex.withLock {
            vodCache[categoryId]?.let { return@withLock it }
            // A failed fetch is cached as an empty list, so that category is not requested again.
            val data = xt?.vodStreams(categoryId) ?: emptyList()
            vodCache[categoryId] = data
            data
        }
    }

    suspend fun seriesList(categoryId: String): List<Series> {
        seriesCache[categoryId]?.let { return it }
        return seriesMutex.withLock {
            seriesCache[categoryId]?.let { return@withLock it }
            val data = xt?.series(categoryId) ?: emptyList()
            seriesCache[categoryId] = data
            data
        }
    }

    /** Fills every category's series list (poster, plot, rating) from one whole-catalog
     *  get_series call, so later seriesList calls are instant. Lists already cached stay;
     *  a failed fetch changes nothing. */
    suspend fun preloadSeriesDetails() {
        val all = runCatching { xt?.series(null) }.getOrNull() ?: return
        seriesMutex.withLock {
            all.groupBy { it.categoryId ?: "" }.forEach { (cat, list) -> seriesCache.getOrPut(cat) { list } }
        }
    }

    // ── Rich grids + latest ("highlight") index ───────────────────────
    // Each type's whole catalog is pulled once, indexed by category for the
    // grids, and sorted by "added" descending for the latest list.
    @Volatile private var vodByCat: Map<String, List<GridItem>>? = null
    @Volatile private var seriesByCat: Map<String, List<GridItem>>? = null
    @Volatile private var searchVod: List<GridItem>? = null
    @Volatile private var searchSeries: List<GridItem>? = null
    private val vodIdxMutex = Mutex()
    private val seriesIdxMutex = Mutex()

    suspend fun preloadVod(onProgress: (Int) -> Unit = {}) {
        if (vodByCat != null) return
        vodIdxMutex.withLock {
            if (vodByCat != null) return
            // A missing client or failed fetch still leaves an empty, non-null index. The catalog
            // is therefore not fetched again for the life of this object.
            val all = xt?.searchCatalog(ContentKind.VOD, onProgress) ?: emptyList()
            // Items without an "added" value count as 0 and sort to the end.
            val sorted = all.sortedByDescending { it.added ?: 0L }
            // searchVod is assigned before vodByCat because vodByCat acts as the "loaded" flag. A
            // caller that sees vodByCat non-null, such as latestMovies, then also sees searchVod.
            searchVod = sorted
            vodByCat = sorted.groupBy { it.categoryId ?: "" }
        }
    }

    suspend fun preloadSeries(onProgress: (Int) -> Unit = {}) {
        if (seriesByCat != null) return
        seriesIdxMutex.withLock {
            if (seriesByCat != null) return
            val all = xt?.searchCatalog(ContentKind.SERIES, onProgress) ?: emptyList()
            val sorted = all.sortedByDescending { it.added ?: 0L }
            searchSeries = sorted
            seriesByCat = sorted.groupBy { it.categoryId ?: "" }
        }
    }

    suspend fun latestMovies(n: Int): List<GridItem> {
        if (vodByCat == null) preloadVod()
        return (searchVod ?: emptyList()).take(n)
    }

    suspend fun vodGrid(categoryId: String): List<GridItem> {
        if (vodByCat == null) preloadVod()
        return vodByCat?.get(categoryId) ?: emptyList()
    }

    suspend fun seriesGrid(categoryId: String): List<GridItem> {
        if (seriesByCat == null) preloadSeries()
        return seriesByCat?.get(categoryId) ?: emptyList()
    }

    // 0 until that catalog is actually loaded.
    fun vodCount(): Int = searchVod?.size ?: 0
    fun seriesCount(): Int = searchSeries?.size ?: 0
    // Per-category counts, once that catalog has been loaded.
    fun vodCount(categoryId: String): Int = vodByCat?.get(categoryId)?.size ?: 0
    fun seriesCount(categoryId: String): Int = seriesByCat?.get(categoryId)?.size ?: 0

    /** Whole catalog for the search overlay. */
    suspend fun searchIndex(kind: ContentKind, onProgress: (Int) -> Unit = {}): List<GridItem> {
        val cached = if (kind == ContentKind.VOD) searchVod else searchSeries
        if (cached != null) return cached
        if (kind == ContentKind.VOD) preloadVod(onProgress) else preloadSeries(onProgress)
        return (if (kind == ContentKind.VOD) searchVod else searchSeries) ?: emptyList()
    }

    // ── Detail overlay ────────────────────────────────────────────────
    suspend fun movieInfo(id: String): Movie? = xt?.vodInfo(id)
    suspend fun seriesInfo(id: String): SeriesInfo? = xt?.seriesInfo(id)

    // ── Normalized title index ────────────────────────────────────────
    // Matches titles against the already-fetched catalog locally. Each entry
    // keeps the source's own GridItem, so a hit can be used directly.
    @Volatile private var vodByNorm: Map<String, List<GridItem>>? = null
    @Volatile private var seriesByNorm: Map<String, List<GridItem>>? = null
    private val normIdxMutex = Mutex()

    /**
     * For example, "Amélie (2001)" becomes "amelie". NFD splits é into e plus a mark, and MN
     * removes the mark. Only a-z and 0-9 survive, so a title with no Latin letters or digits
     * normalizes to blank.
     */
    private fun normTitle(s: String): String =
        Normalizer.normalize(s.replace(YEAR_PAREN, " "), Normalizer.Form.NFD)
            .replace(MN, "").lowercase().replace(NON_ALNUM, " ").trim()

    // Catalog key: a trailing "(2000)" is dropped by normTitle; a trailing
    // bare " 2000" is dropped only when the item's year is blank or equals
    // it, so remakes with a different year stay separate keys. The user's
    // query goes through plain normTitle.
    private fun normCatalog(g: GridItem): String {
        val n = normTitle(g.name)
        val m = TRAIL_YEAR.find(n)
        // For example, "Dune 2021" with year "2021" or blank becomes "dune". With year "1984" it
        // stays "dune 2021".
        return if (m != null && (g.year.isNullOrBlank() || m.groupValues[2] == g.year)) m.groupValues[1] else n
    }

    private suspend fun normIndex(kind: ContentKind): Map<String, List<GridItem>> {
        val cached = if (kind == ContentKind.SERIES) seriesByNorm else vodByNorm
        if (cached != null) return cached
        // The catalog is preloaded before taking normIdxMutex, so the network fetch never runs
        // while that lock is held.
        if (kind == ContentKind.SERIES) { if (searchSeries == null) preloadSeries() } else { if (searchVod == null) preloadVod() }
        return normIdxMutex.withLock {
            val c = if (kind == ContentKind.SERIES) seriesByNorm else vodByNorm
            if (c != null) return@withLock c
            val src = (if (kind == ContentKind.SERIES) searchSeries else searchVod) ?: emptyList()
            // Built off the main thread.
            val idx = withContext(Dispatchers.Default) {
                // groupBy keeps the source order ("added" descending) inside each key, so pick's
                // "first" is the most recently added entry.
                src.groupBy { normCatalog(it) }
            }
            if (kind == ContentKind.SERIES) seriesByNorm = idx else vodByNorm = idx
            idx
        }
    }

    /** Warm both normalized title indexes so later lookups are cache hits.
     *  Idempotent. */
    suspend fun warmMatchIndex() {
        normIndex(ContentKind.VOD)
        normIndex(ContentKind.SERIES)
    }

    /** Match a title to the loaded catalog by normalized title + year,
     *  returning the source's own GridItem. Null when no entry matches.
     *  Matching is entirely in-memory. */
    suspend fun matchLocal(kind: ContentKind, title: String, year: String?): GridItem? {
        val idx = normIndex(kind)
        return withContext(Dispatchers.Default) {
            val k = normTitle(title)
            if (k.isBlank()) return@withContext null
            // For example, "2019-05-01" gives 2019. A non-numeric year gives null, and pick then
            // returns the first candidate.
            val y = year?.take(4)?.toIntOrNull()

            pick(y, idx[k] ?: emptyList())?.let { return@withContext it }
            // Fall back to longer keys extending the title, only for titles
            // long enough to be distinctive.
            if (k.length >= 6) {
                val pre = "$k "
                val cand = mutableListOf<GridItem>()
                for ((nk, lst) in idx) if (nk.startsWith(pre)) cand.addAll(lst)
                pick(y, cand)?.let { return@withContext it }
            }
            null
        }
    }

    /** Pick the best candidate: same year > within ±1 > year-less row >
     *  first. */
    private fun pick(y: Int?, list: List<GridItem>): GridItem? {
        if (list.isEmpty()) return null
        if (y == null) return list.first()
        list.firstOrNull { it.year?.toIntOrNull() == y }?.let { return it }
        list.firstOrNull { val ey = it.year?.toIntOrNull(); ey != null && abs(ey - y) <= 1 }?.let { return it }
        list.firstOrNull { it.year.isNullOrBlank() }?.let { return it }
        return list.first()
    }

    // ── EPG (Now / Next on the live rails) ────────────────────────────
    // Short EPG per channel. A result with programmes is kept 5 min; an
    // empty result is cached 30 s so it is retried soon.
    private val epgCache = HashMap<String, Pair<Long, List<EpgEntry>>>()
    private val epgMutex = Mutex()

    private fun epgFresh(streamId: String): List<EpgEntry>? {
        val (ts, data) = epgCache[streamId] ?: return null
        val ttl = if (data.isEmpty()) 30_000L else 5 * 60_000L
        return if (System.currentTimeMillis() - ts < ttl) data else null
    }

    suspend fun shortEpg(streamId: String): List<EpgEntry> {
        epgFresh(streamId)?.let { return it }
        return epgMutex.withLock {
            epgFresh(streamId)?.let { return@withLock it }
            val data = xt?.shortEpg(streamId) ?: emptyList()
            // A failed fetch is stored as empty and so gets the 30 s retry TTL.
            epgCache[streamId] = System.currentTimeMillis() to data
            data
        }
    }

    /** Adult-category membership from the server metadata; false when
     *  there is none. */
    fun isAdultVodCategory(catId: String): Boolean =
        config.server?.adultVodCategoryIds?.contains(catId) == true

    fun isAdultLiveCategory(catId: String): Boolean =
        config.server?.adultLiveCategoryIds?.contains(catId) == true

    private companion object {
        val YEAR_PAREN = Regex("""\(\s*\d{4}\s*\)\s*$""")
        val MN = Regex("\\p{Mn}+")
        val NON_ALNUM = Regex("[^a-z0-9]+")
        /**
         * ${'$'} puts a literal end anchor in the raw string. Only a space followed by 19xx or
         * 20xx at the very end counts as a year.
         */
        val TRAIL_YEAR = Regex("""^(.+?) ((?:19|20)\d{2})${'$'}""")
    }
}
