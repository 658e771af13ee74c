package com.valnotor.iptvtv.ui

import androidx.lifecycle.ViewModel
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.GameEnrich
import com.valnotor.iptvtv.data.GameMatch
import com.valnotor.iptvtv.data.GamesParser

class AppState : ViewModel() {
    private var deviceId: String = "unknown"

    private var gamesCatId: String? = null

    private suspend fun loadTodayGames(allowAllChannels: Boolean) {
        val r = repo ?: return
        val cid = config?.server?.gamesCategoryId ?: null
        // Set only once; later config values do not replace it.
        if (gamesCatId == null) gamesCatId = cid

        var live = if (cid != null) runCatching { r.liveChannels(cid) }
            .getOrDefault(emptyList()) else emptyList()
        if (live.isNotEmpty()) setGames(live)

        // Today's games are fetched for the games category first; if none come back
        // and allowAllChannels is set, the lookup is retried over all loaded channels.
        var today = if (live.isNotEmpty())
            runCatching { Backend.fetchTodayGames(deviceId, live) }.getOrNull() else null
        if (today?.games.isNullOrEmpty() && allowAllChannels) {
            val all = runCatching { r.liveChannels(null) }.getOrDefault(emptyList())
            if (all.isNotEmpty()) {
                val byAi = runCatching { Backend.fetchTodayGames(deviceId, all) }.getOrNull()
                // A failed fallback keeps the earlier result rather than clearing it.
                if (byAi != null) today = byAi
            }
        }

        today?.let { today ->
            // Each game row → its known live channels; rows with no known channel are skipped.
            val enrich = HashMap<String, GameEnrich>()
            val crests = HashMap<String, String>()
            val aiMatches = today.games.mapNotNull { tg ->
                val chans = tg.channelStreamIds.mapNotNull { r.liveChannelById(it) }
                if (chans.isEmpty()) null else {
                    val key = GamesParser.keyOf(tg.timeLabel, tg.teamA, tg.teamB, tg.women)
                    enrich[key] = GameEnrich(tg.crestA, tg.crestB, true, tg.league,
                        tg.status, tg.minute, tg.scoreA, tg.scoreB, 0)
                    // Crests are keyed by team name, so a later game for the same team overwrites
                    // the earlier crest.
                    crests[tg.teamA] = tg.crestA
                    crests[tg.teamB] = tg.crestB
                    GameMatch(key, tg.timeLabel, tg.startMinutes, tg.teamA, tg.teamB,
                        tg.women, chans)
                }
            }
            // Channels not matched to any game row are classified by GamesParser
            // and then enriched separately.
            val residue = if (live.isNotEmpty())
                // Residue comes only from the games-category channels, never from the all-channels
                // fallback.
                GamesParser.parse(live.filter { it.id !in today.matchedStreamIds })
            else emptyList()
            if (residue.isNotEmpty()) {
                runCatching { Backend.fetchGamesEnrich(deviceId, residue) }.getOrNull()?.let { e ->
                    enrich.putAll(e)
                    residue.forEach { it -> e[it.key]?.let { x -> crests[it.teamA] = x.crestA; crests[it.teamB] = x.crestB } }
                }
            }
            // distinctBy keeps the first entry per key, so a game row from today's list wins over
            // a residue entry with the same key. Sorting then orders by start minute.
            val merged = (aiMatches + residue).distinctBy { it.key }.sortedBy { it.startMinutes }
            // Only replace when games were found, so an empty result does not blank
            // the existing list.
            if (merged.isNotEmpty() || gameMatches.isEmpty() || live.isEmpty()) {
                // An empty list is still applied when nothing was shown before or the category
                // returned no channels.
                setGameMatches(merged); setGameEnrich(enrich); setGameCrests(crests)
            }
        }
    }
}
