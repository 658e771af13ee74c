/*
 * Stand-in for the viewer's Xtream IPTV server (what XtreamClient talks to): player_api.php with the
 * login check, live / movie / series categories and lists, get_vod_info, get_series_info and
 * get_short_epg (Base64 titles, as the protocol has them), and the live / movie / episode stream
 * URLs, all from stubs/data/catalog.json. The streams are a few MPEG-TS null packets, not video.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class XtreamStub(private val data: File, port: Int) {
    private val server = httpServer(port, ::handle)
    val url = "http://127.0.0.1:${server.address.port}"
    private val catalog = readData(data, "catalog.json", "{xtream}" to url)

    private fun list(key: String) = catalog.optJSONArray(key).objects()

    private fun account(user: String?, pass: String?) =
        list("accounts").firstOrNull { it.optString("username") == user && it.optString("password") == pass }

    private fun handle(ex: HttpExchange): Reply {
        val seg = ex.segments()
        return when {
            seg == listOf("player_api.php") -> api(ex.query())
            seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(seg)
            seg.firstOrNull() == "img" -> image(data)
            seg.isEmpty() -> Reply(200, "Xtream stand-in".toByteArray(), "text/plain")
            else -> NOT_FOUND
        }
    }

    private fun api(q: Map<String, String>): Reply {
        val acc = account(q["username"], q["password"])
            ?: return json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val cat = q["category_id"]
        fun <T> inCat(items: List<JSONObject>, f: (Int, JSONObject) -> T) =
            JSONArray(items.mapIndexedNotNull { i, o -> if (cat == null || o.optString("category_id") == cat) f(i, o) else null })
        return json(when (q["action"]) {
            null -> JSONObject().put("user_info", acc.without("password").put("auth", 1).put("active_cons", "0"))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("timestamp_now", System.currentTimeMillis() / 1000))
            "get_live_categories" -> catalog.getJSONArray("live_categories")
            "get_vod_categories" -> catalog.getJSONArray("vod_categories")
            "get_series_categories" -> catalog.getJSONArray("series_categories")
            "get_live_streams" -> inCat(list("live_streams")) { i, o -> o.without().put("num", i + 1).put("stream_type", "live") }
            "get_vod_streams" -> inCat(list("vod_streams")) { i, o -> o.without("info").put("num", i + 1).put("stream_type", "movie") }
            "get_series" -> inCat(list("series")) { i, o -> o.without("episodes").put("num", i + 1) }
            "get_vod_info" -> vodInfo(q["vod_id"])
            "get_series_info" -> seriesInfo(q["series_id"])
            "get_short_epg" -> shortEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            else -> JSONArray()
        })
    }

    private fun vodInfo(id: String?): JSONObject {
        val m = list("vod_streams").firstOrNull { it.optString("stream_id") == id } ?: return JSONObject()
        val info = m.getJSONObject("info").without("backdrop")
        val secs = info.optLong("duration_secs")
        info.put("name", m.optString("name")).put("movie_image", m.optString("stream_icon")).put("rating", m.optString("rating"))
            .put("duration", "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60))
        m.getJSONObject("info").optString("backdrop").takeIf { it.isNotEmpty() }?.let { info.put("backdrop_path", JSONArray().put(it)) }
        return JSONObject().put("info", info.clean())
            .put("movie_data", m.without("info", "stream_icon", "rating", "year"))
    }

    private fun seriesInfo(id: String?): JSONObject {
        val s = list("series").firstOrNull { it.optString("series_id") == id } ?: return JSONObject()
        val eps = JSONObject(s.getJSONObject("episodes").toString())
        val seasons = eps.keys().asSequence().sortedBy { it.toInt() }.map { n ->
            JSONObject().put("season_number", n.toInt()).put("name", "Temporada $n").put("episode_count", eps.getJSONArray(n).length())
        }
        eps.keys().forEach { n -> eps.getJSONArray(n).objects().forEach { it.put("season", n.toInt()) } }
        return JSONObject().put("seasons", JSONArray(seasons.toList())).put("info", s.without("episodes", "series_id"))
            .put("episodes", eps)
    }

    /** The programmes of the stream's EPG channel from the current slot on; the shows repeat round the clock. */
    private fun shortEpg(streamId: String?, limit: Int): JSONObject {
        val ch = list("live_streams").firstOrNull { it.optString("stream_id") == streamId }?.optString("epg_channel_id")
        val epg = ch?.let { catalog.getJSONObject("epg").optJSONObject(it) }
            ?: return JSONObject().put("epg_listings", JSONArray())
        val slot = epg.getLong("minutes") * 60
        val shows = epg.getJSONArray("shows")
        val now = System.currentTimeMillis() / 1000
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        return JSONObject().put("epg_listings", JSONArray((0 until limit).map { i ->
            val n = now / slot + i
            val show = shows.getJSONArray((n % shows.length()).toInt())
            JSONObject().put("id", "$ch-$n").put("epg_id", ch).put("channel_id", ch)
                .put("title", b64(show.getString(0))).put("description", b64(show.getString(1)))
                .put("start_timestamp", "${n * slot}").put("stop_timestamp", "${(n + 1) * slot}")
        }))
    }

    /** /live/u/p/id, /movie/u/p/id.ext, /series/u/p/episodeId.ext: a few bytes for a known stream and login. */
    private fun stream(seg: List<String>): Reply {
        if (account(seg[1], seg[2]) == null) return Reply(403)
        val id = seg[3].substringBefore('.')
        val ext = seg[3].substringAfter('.', "")
        val known = when (seg[0]) {
            "live" -> list("live_streams").any { it.optString("stream_id") == id }
            "movie" -> list("vod_streams").any { it.optString("stream_id") == id && it.optString("container_extension") == ext }
            else -> list("series").any { s ->
                val eps = s.getJSONObject("episodes")
                eps.keys().asSequence().any { n -> eps.getJSONArray(n).objects().any { it.optString("id") == id && it.optString("container_extension") == ext } }
            }
        }
        if (!known) return NOT_FOUND
        // MPEG-TS null packets: sync byte 0x47, PID 0x1FFF.
        val ts = ByteArray(188 * 8) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> 0xFF }.toByte() }
        // Every known live, movie or episode stream gets the same fixed 1504 bytes (eight 188-byte
        // null packets) and then the response ends, whereas a real Xtream server sends the
        // stream's actual audio and video.
        return Reply(200, ts, if (seg[0] == "live") "video/mp2t" else "application/octet-stream")
    }
}
