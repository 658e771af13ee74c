/*
 * Wraps one Xtream Codes server login. Each public call builds a player_api.php URL from the
 * server base, the credentials and an action, fetches it through Http, and maps the JSON into the
 * app's category, channel, movie, series, account and EPG models. Most calls fall back to empty
 * arrays or objects when the fetch or parse fails, so callers get empty results instead of
 * exceptions; liveStreamsOrNull keeps null for that case. Playable URLs are assembled locally from
 * base, user, password and id. searchCatalog instead streams a large list through JsonReader,
 * keeping only search fields, and authTest checks credentials without an instance.
 */
package com.valnotor.iptvtv.data

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Cliente da API Xtream Codes (player_api.php). */
class XtreamClient(serverUrl: String, private val user: String, private val pass: String) {
    private val base = serverUrl.trimEnd(*charArrayOf())

    /**
     * Encodes values as form data, so a space becomes + and & becomes %26, and credentials cannot
     * break the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun api(action: String, params: Map<String, String> = emptyMap()): String {
        // Credentials and parameter values are encoded, while the action and the parameter keys go
        // in as given; e.g. user "a b" with action get_vod_streams yields
        // ...?username=a+b&password=...&action=get_vod_streams.
        val sb = StringBuilder("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}&action=$action")
        params.forEach { (k, v) -> sb.append("&$k=${enc(v)}") }
        return sb.toString()
    }

    /**
     * Yields an empty JSONArray when Http.getString gives null or the body is not a JSON array, so
     * list callers simply map zero items.
     */
    private suspend fun getArray(url: String): JSONArray =
        Http.getString(url)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    /** Vetor ou null: distingue "resposta vazia" de "erro/resposta inválida". */
    private suspend fun getArrayOrNull(url: String): JSONArray? =
        Http.getString(url)?.let { runCatching { JSONArray(it) }.getOrNull() }

    /**
     * The same fallback for objects: a failed fetch or a non-object body becomes an empty
     * JSONObject, whose opt lookups then return their defaults.
     */
    private suspend fun getObject(url: String): JSONObject =
        Http.getString(url)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /**
     * Entries that are not objects are dropped, and a missing id or name becomes an empty string
     * through optString rather than null.
     */
    private suspend fun categories(action: String, kind: ContentKind): List<Category> =
        getArray(api(action)).let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    Category(it.optString("category_id"), it.optString("category_name"), kind)
                }
            }
        }

    /**
     * The three category lists differ only in the action name and the kind tagged onto every
     * Category.
     */
    suspend fun liveCategories() = categories("get_live_categories", ContentKind.LIVE)
    suspend fun vodCategories() = categories("get_vod_categories", ContentKind.VOD)
    suspend fun seriesCategories() = categories("get_series_categories", ContentKind.SERIES)

    /**
     * Collapses the null failure signal of liveStreamsOrNull into an empty list.
     */
    suspend fun liveStreams(categoryId: String?): List<LiveChannel> =
        liveStreamsOrNull(categoryId) ?: emptyList()

    /** Como [liveStreams], mas null = não consegui obter a lista (erro de rede
     *  ou resposta inválida) em vez de lista vazia. */
    suspend fun liveStreamsOrNull(categoryId: String? = null): List<LiveChannel>? {
        // Without a category the request carries no category_id, so it is not filtered by
        // category.
        val params = if (categoryId != null) mapOf("category_id" to categoryId) else emptyMap()
        // Null is returned only here, when the fetch or array parse failed; a valid empty array
        // still gives an empty list.
        val arr = getArrayOrNull(api("get_live_streams", params)) ?: return null
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.run {
                val id = optString("stream_id")
                // The stream URL embeds user and pass unencoded in the path. num is kept only when
                // the key exists: a present but null or non-numeric num becomes 0 through optInt,
                // while an absent one stays null. A blank logo, EPG id or category becomes null.
                LiveChannel(
                    id = id,
                    name = optString("name"),
                    logo = optString("stream_icon").takeIf { it.isNotBlank() },
                    epgChannelId = optString("epg_channel_id").takeIf { it.isNotBlank() },
                    streamUrl = "$base/live/$user/$pass/$id",
                    number = if (has("num")) optInt("num") else null,
                    categoryId = optString("category_id").takeIf { it.isNotBlank() },
                )
            }
        }
    }

    suspend fun vodStreams(categoryId: String?): List<Movie> {
        val params = if (categoryId != null) mapOf("category_id" to categoryId) else emptyMap()
        // Unlike live streams, a failed fetch here cannot be told apart from an empty category.
        val arr = getArray(api("get_vod_streams", params))
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.run {
                val id = optString("stream_id")
                // The extension follows a dot in the movie URL; e.g. id 42 with mkv gives
                // base/movie/user/pass/42.mkv.
                val ext = optString("container_extension").ifBlank { "" }
                // The poster prefers stream_icon and falls back to cover when the icon is blank.
                Movie(
                    id = id,
                    name = optString("name"),
                    poster = optString("stream_icon").takeIf { it.isNotBlank() }
                        ?: optString("cover").takeIf { it.isNotBlank() },
                    categoryId = optString("category_id").takeIf { it.isNotBlank() },
                    streamUrl = "$base/movie/$user/$pass/$id.$ext",
                    year = optString("year").takeIf { it.isNotBlank() },
                    rating = optString("rating").takeIf { it.isNotBlank() },
                )
            }
        }
    }

    /** Elimina "null"/vazio. */
    private fun JSONObject.str(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    /** Status da conta IPTV (validade, trial, conexões). */
    suspend fun accountInfo(): XtreamAccount {
        // Requests player_api.php with no action and reads only its user_info object. If that
        // object is missing, every field is null and isTrial is false.
        val userInfo = getObject("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}")
            .optJSONObject("user_info") ?: JSONObject()
        // Seconds fields pass through str, so blanks and a literal "null" drop out. Zero, negative
        // or non-numeric values also become null, while "12345" stays 12345.
        fun secs(k: String): Long? = userInfo.str(k)?.toLongOrNull()?.takeIf { it > 0 }
        // isTrial is true only for the exact string "1", so "0", "true" or a missing key all give
        // false.
        return XtreamAccount(
            username = userInfo.str("username"),
            status = userInfo.str("status"),
            expDate = secs("exp_date"),
            isTrial = userInfo.optString("is_trial") == "1",
            activeCons = userInfo.str("active_cons")?.toIntOrNull(),
            maxConnections = userInfo.str("max_connections")?.toIntOrNull(),
            createdAt = secs("created_at"),
        )
    }

    /**
     * Metadados completos do filme (get_vod_info): sinopse, gêneros, elenco, direção,
     * duração, ano e backdrop. A URL do stream usa o id e a extensão de `movie_data`.
     */
    suspend fun vodInfo(vodId: String): Movie {
        // Most detail lives under info, while the playable id, extension and category come from
        // movie_data; either object, if missing, is treated as empty.
        val root = getObject(api("get_vod_info", mapOf("vod_id" to vodId)))
        val info = root.optJSONObject("info") ?: JSONObject()
        val md = root.optJSONObject("movie_data") ?: JSONObject()
        val ext = md.optString("container_extension").ifBlank { "" }
        // Falls back to the requested vodId when movie_data has no stream_id, so the stream URL
        // still carries an id.
        val resolvedId = md.optString("stream_id").ifBlank { vodId }
        // Only the first backdrop_path entry is used, and a blank or literal "null" entry gives no
        // backdrop.
        val backdrop = info.optJSONArray("backdrop_path")?.optString(0)
            ?.takeIf { it.isNotBlank() && it != "null" }
        // The same value feeds both releaseDate and year. year keeps only the first four
        // characters, so a year-first date yields just the year, and a shorter value is kept
        // whole.
        val releaseDate = info.str("releasedate")
        // name falls back to movie_data's name when blank. Poster, plot and cast fall back to
        // cover_big, description and actors when blank or "null". tmdb_id is dropped when blank,
        // "0" or "null", and a non-numeric duration_secs gives null.
        return Movie(
            id = resolvedId,
            name = info.optString("name").ifBlank { md.optString("name") },
            poster = info.str("movie_image") ?: info.str("cover_big"),
            categoryId = md.str("category_id"),
            streamUrl = "$base/movie/$user/$pass/$resolvedId.$ext",
            plot = info.str("plot") ?: info.str("description"),
            year = releaseDate?.take(4),
            rating = info.str("rating"),
            durationSecs = info.optString("duration_secs").toLongOrNull(),
            genre = info.str("genre"),
            cast = info.str("cast") ?: info.str("actors"),
            director = info.str("director"),
            releaseDate = releaseDate,
            backdrop = backdrop,
            duration = info.str("duration"),
            tmdbId = info.optString("tmdb_id").takeIf { it.isNotBlank() && it != "0" && it != "null" },
        )
    }

    /**
     * Lista completa de filmes ou séries, LEVE (sem plot/cast/rating) e por streaming.
     * Só os campos que o índice de busca usa ficam na memória — o resto é descartado
     * durante a leitura. `onProgress` reporta o número de itens lidos.
     */
    suspend fun searchCatalog(
        kind: ContentKind,
        onProgress: (Int) -> Unit = {},
    ): List<GridItem> = withContext(Dispatchers.IO) {
        // Movies come from get_vod_streams and any other kind from get_series. No category_id is
        // sent, so the list is not filtered by category.
        val action = if (kind == ContentKind.VOD) "get_vod_streams" else "get_series"
        // Presized so that large catalogs trigger few growth copies; this is only a starting
        // capacity.
        val items = ArrayList<GridItem>(8000)
        try {
            // Uses Http.streamClient with a blocking execute, which is why the whole body runs
            // under Dispatchers.IO. use closes the response even when reading throws.
            Http.streamClient.newCall(
                Request.Builder().url(api(action))
                    .header("Accept", "application/json").build(),
            ).execute().use { resp ->
                val body = resp.body ?: return@use
                // A response without a body returns from use and leaves the list empty. Lenient
                // mode lets the reader accept slightly malformed JSON instead of stopping.
                JsonReader(body.charStream()).use { r ->
                    r.isLenient = true
                    // The body must be a top-level array; anything else throws here, and the catch
                    // then returns an empty list.
                    r.beginArray()
                    while (r.hasNext()) {
                        // Fields are reset for every object, so a value from one entry never leaks
                        // into the next when a key is absent.
                        var id = ""; var name = ""; var icon: String? = null
                        var cover: String? = null; var year: String? = null
                        var cat: String? = null; var added: Long? = null
                        r.beginObject()
                        while (r.hasNext()) {
                            // stream_id and series_id both fill id, so one loop serves movies and
                            // series. added and last_modified share one slot, and the later key in
                            // the object wins. Unknown keys are skipped whole, nested values
                            // included. A listed key holding an object, array or boolean makes
                            // nextString throw, which ends the read at the catch.
                            when (r.nextName()) {
                                "stream_id" -> id = r.optStr()
                                "series_id" -> id = r.optStr()
                                "name" -> name = r.optStr()
                                "stream_icon" -> icon = r.optStr().takeIf { it.isNotBlank() }
                                "cover" -> cover = r.optStr().takeIf { it.isNotBlank() }
                                "year" -> year = r.optStr().takeIf { it.isNotBlank() }
                                "category_id" -> cat = r.optStr().takeIf { it.isNotBlank() }
                                "added" -> added = r.optStr().toLongOrNull()
                                "last_modified" -> added = r.optStr().toLongOrNull()
                                else -> r.skipValue()
                            }
                        }
                        r.endObject()
                        // Entries with a blank or missing id are dropped and do not count toward
                        // progress.
                        if (id.isNotBlank()) {
                            // The icon wins over the cover, and the fifth GridItem argument is
                            // always null here.
                            items.add(GridItem(id, name, icon ?: cover, year, null, cat, added))
                            // Progress fires at 3000, 6000 and so on, which keeps callbacks few on
                            // large lists.
                            if (items.size % 3000 == 0) onProgress(items.size)
                        }
                    }
                    r.endArray()
                }
            }
        } catch (_: Exception) {
            // leitura parcial mantém o que foi lido antes da falha.
        }
        // Always reports the final count, including 0 after a failure. A total of 6000 is reported
        // twice, once in the loop and once here.
        onProgress(items.size)
        items
    }

    suspend fun series(categoryId: String?): List<Series> {
        val params = if (categoryId != null) mapOf("category_id" to categoryId) else emptyMap()
        val arr = getArray(api("get_series", params))
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.run {
                // The poster comes only from cover here, whereas movies try stream_icon first.
                Series(
                    id = optString("series_id"),
                    name = optString("name"),
                    poster = optString("cover").takeIf { it.isNotBlank() },
                    categoryId = optString("category_id").takeIf { it.isNotBlank() },
                    plot = optString("plot").takeIf { it.isNotBlank() },
                    rating = optString("rating").takeIf { it.isNotBlank() },
                )
            }
        }
    }

    suspend fun seriesInfo(seriesId: String): SeriesInfo {
        // Series fields come from info and seasons from the episodes object. The returned Series
        // keeps the requested seriesId and has no category.
        val root = getObject(api("get_series_info", mapOf("series_id" to seriesId)))
        val info = root.optJSONObject("info") ?: JSONObject()
        val backdrop = info.optJSONArray("backdrop_path")?.optString(0)
            ?.takeIf { it.isNotBlank() && it != "null" }
        // releaseDate accepts both the releaseDate and releasedate spellings, checking camel case
        // first.
        val series = Series(
            id = seriesId,
            name = info.optString("name"),
            poster = info.str("cover"),
            categoryId = null,
            plot = info.str("plot"),
            rating = info.str("rating"),
            genre = info.str("genre"),
            cast = info.str("cast"),
            director = info.str("director"),
            releaseDate = info.str("releaseDate") ?: info.str("releasedate"),
            backdrop = backdrop,
        )
        // episodes is an object keyed by season number as a string, and each key maps to an array
        // of episodes.
        val eps = root.optJSONObject("episodes") ?: JSONObject()
        // Keys that are not integers are dropped, and the rest sort numerically, so "10" comes
        // after "2".
        val seasons = eps.keys().asSequence()
            .mapNotNull { it.toIntOrNull() }
            .sorted()
            .map { sn ->
                val arr = eps.optJSONArray(sn.toString()) ?: JSONArray()
                // Non-object entries are skipped. Each episode's own id, not the series id, forms
                // its /series/ URL.
                val episodes = (0 until arr.length()).mapNotNull { j ->
                    arr.optJSONObject(j)?.run {
                        val ei = optJSONObject("info") ?: JSONObject()
                        val ext = optString("container_extension").ifBlank { "" }
                        val id = optString("id")
                        // A blank title becomes "Episódio" plus episode_num, e.g. "Episódio 3". A
                        // non-numeric episode_num gives episode 0. Poster, plot and duration come
                        // from the nested info, which is treated as empty when absent.
                        Episode(
                            id = id,
                            title = optString("title").ifBlank { "Episódio ${optString("episode_num")}" },
                            season = sn,
                            episode = optString("episode_num").toIntOrNull() ?: 0,
                            poster = ei.str("movie_image"),
                            streamUrl = "$base/series/$user/$pass/$id.$ext",
                            plot = ei.str("plot"),
                            durationSecs = ei.optString("duration_secs").toLongOrNull(),
                        )
                    }
                }
                // A season whose array is missing or empty is still listed, with no episodes.
                SeriesSeason(sn, episodes)
            }
            .toList()
        return SeriesInfo(series, seasons)
    }

    suspend fun shortEpg(streamId: String, limit: Int = 8): List<EpgEntry> {
        // Asks for at most limit entries for the stream, 8 by default. A response without
        // epg_listings gives an empty list.
        val root = getObject(api("get_short_epg", mapOf("stream_id" to streamId, "limit" to limit.toString())))
        val arr = root.optJSONArray("epg_listings") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.run {
                // Title and description arrive Base64-encoded and are decoded. Timestamps are Unix
                // seconds turned into milliseconds, e.g. "1000" becomes 1000000, and a missing or
                // non-numeric one becomes 0.
                EpgEntry(
                    title = decodeBase64(optString("title")),
                    description = optString("description").takeIf { it.isNotBlank() }?.let { decodeBase64(it) },
                    start = (optString("start_timestamp").toLongOrNull() ?: 0) * 1000,
                    end = (optString("stop_timestamp").toLongOrNull() ?: 0) * 1000,
                )
            }
        }
    }

    /**
     * Blank input returns an empty string. Text that Base64.decode rejects is returned unchanged,
     * so one bad entry does not fail the whole EPG list.
     */
    private fun decodeBase64(value: String): String {
        if (value.isBlank()) return ""
        return try {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: Exception) {
            value
        }
    }

    /** Resultado do teste de login numa URL Xtream. */
    enum class AuthResult { AUTH_OK, AUTH_FAIL, UNREACHABLE }

    /**
     * authTest lives here so that credentials can be checked before any client is built.
     */
    companion object {
        /** Testa se (dns, usuário, senha) autenticam num Xtream. */
        suspend fun authTest(dns: String, user: String, pass: String): AuthResult {
            val base = dns.trimEnd(*charArrayOf())
            val url = "$base/player_api.php?username=${
                URLEncoder.encode(user, "UTF-8")
            }&password=${URLEncoder.encode(pass, "UTF-8")}"
            // No response maps to UNREACHABLE, and so does a body that is not a JSON object. A
            // non-Xtream page therefore counts as unreachable rather than as a failed login.
            val body = Http.getString(url) ?: return AuthResult.UNREACHABLE
            val root = runCatching { JSONObject(body) }.getOrNull()
                ?: return AuthResult.UNREACHABLE
            // Only auth equal to 1 passes, and optInt also accepts the string "1". A missing
            // user_info or auth gives AUTH_FAIL.
            return if (root.optJSONObject("user_info")?.optInt("auth", 0) == 1)
                AuthResult.AUTH_OK else AuthResult.AUTH_FAIL
        }
    }
}

/** Reads a string value, treating a JSON null as blank. */
private fun JsonReader.optStr(): String =
    if (peek() == JsonToken.NULL) {
        // nextNull consumes the null token so the reader moves on to the next name.
        nextNull(); ""
    } else {
        // nextString also returns numbers in their text form, so a numeric id such as 123 comes
        // back as "123".
        nextString()
    }
