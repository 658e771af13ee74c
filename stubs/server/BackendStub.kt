/*
 * Stand-in for the app's own backend panel (what Backend.kt calls, normally https://backend.example/api):
 * every endpoint Backend calls, under /api, with in-memory state per device, and the data a real
 * backend looks up elsewhere from stubs/data (backend.json: server codes, managed devices, app version,
 * weather, news, today's fixtures, crests; tmdb.json: movie, series and person records; update.apk).
 * The licence endpoints and the Play-purchase report always refuse (HTTP 403). A test feeds voice
 * intents, player keys and a phone's pairing (pushVoiceIntent, pushPlayerKeys, pairPhone); by hand,
 * their HTTP forms listed in the README do the same. /dns-query is a JSON DoH endpoint resolving
 * with this machine's resolver, for NetDiagnostic.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Calendar
import kotlin.math.abs
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** What the backend keeps for one device id. */
class Device {
    val favorites = mutableListOf<JSONObject>()
    val continueWatching = mutableListOf<JSONObject>()
    val recent = mutableListOf<JSONObject>()
    val watched = mutableListOf<JSONObject>()
    val parentalLive = mutableSetOf<String>()
    val parentalVod = mutableSetOf<String>()
    var pin: String? = null
    val profiles = mutableListOf<JSONObject>()
    var activeProfile: String? = null
    val reminders = mutableListOf<JSONObject>()
    var newsProfile: JSONObject? = null
    val lists = mutableListOf<JSONObject>()
    var selfConfig: JSONObject? = null
    var code: String? = null
    val voiceIntents = ArrayDeque<JSONObject>()
    val playerKeys = mutableListOf<String>()
    /** Reports filed under this id as the identity's androidId (else its mac). */
    val heartbeats = mutableListOf<JSONObject>()
    val telemetry = mutableListOf<JSONObject>()
    val diag = mutableListOf<JSONObject>()
}

class BackendStub(private val data: File, port: Int, private val xtream: XtreamStub) {
    private val server = httpServer(port, ::handle)
    val url = "http://127.0.0.1:${server.address.port}/api"
    private val db = readData(data, "backend.json", "{xtream}" to xtream.url, "{backend}" to url)
    private val tmdb = readData(data, "tmdb.json", "{xtream}" to xtream.url, "{backend}" to url)
    private val devices = HashMap<String, Device>()
    /** Pairing sessions by code: {code, deviceId, status, phoneName?, phoneModel?}. */
    private val pairings = LinkedHashMap<String, JSONObject>()
    private var ids = 0

    @Synchronized fun reset() { devices.clear(); pairings.clear(); epoch++ }

    /** Counts resets: a long-poll begun before one (an earlier test's app) takes no keys after it. */
    private var epoch = 0

    @Synchronized fun device(deviceId: String): Device = devices.getOrPut(deviceId) { Device() }

    @Synchronized fun pushVoiceIntent(deviceId: String, open: String, id: String? = null, say: String? = null) {
        device(deviceId).voiceIntents.add(JSONObject().put("open", open).put("id", id).put("say", say))
    }

    @Synchronized fun pushPlayerKeys(deviceId: String, vararg keys: String) { device(deviceId).playerKeys.addAll(keys) }

    /** A phone pairs with the code this device shows: the session shows in /pairing/devices/{id}/paired. Returns its code. */
    @Synchronized fun pairPhone(deviceId: String, phoneName: String): String =
        pairings.values.last { it.optString("deviceId") == deviceId && it.optString("status") == "pending" }
            .put("status", "paired").put("phoneName", phoneName).put("phoneModel", "Android").getString("code")

    private class Call(val method: String, val seg: List<String>, val q: Map<String, String>, val body: JSONObject?) {
        var v = listOf<String>()
        fun at(m: String, path: String): Boolean {
            val p = path.split('/')
            if (m != method || p.size != seg.size || p.indices.any { p[it] != "*" && p[it] != seg[it] }) return false
            v = p.indices.filter { p[it] == "*" }.map { seg[it] }
            return true
        }
    }

    private val ok = json(JSONObject())
    private val bad = Reply(400, """{"error":"bad request"}""".toByteArray())
    private fun done(found: Boolean) = if (found) NO_CONTENT else NOT_FOUND

    private fun handle(ex: HttpExchange): Reply {
        val seg = ex.segments()
        if (seg == listOf("dns-query")) return doh(ex.query()["name"].orEmpty())
        if (seg.firstOrNull() != "api") return NOT_FOUND
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).clean() }.getOrNull()
        val c = Call(ex.requestMethod, seg.drop(1), ex.query(), body)
        // The player keys' long-poll waits outside the lock.
        if (c.at("GET", "devices/*/player-keys")) return keys(c.v[0], c.q["wait"]?.toLongOrNull() ?: 0)
        return synchronized(this) { route(c) }
    }

    private fun route(c: Call): Reply = with(c) { when {
        at("GET", "app/server/*") -> servers(v[0]).firstOrNull()?.let { json(it) } ?: NOT_FOUND
        at("GET", "app/servers/*") -> servers(v[0]).takeIf { it.isNotEmpty() }?.let { json(JSONObject().put("servers", JSONArray(it))) } ?: NOT_FOUND
        at("POST", "app/license/activate") || at("POST", "app/license/status") || at("POST", "app/billing/play") ->
            json(JSONObject().put("error", "refused"), 403)
        at("POST", "app/heartbeat") -> report(body) { it.heartbeats }
        at("POST", "app/telemetry") -> report(body) { it.telemetry }
        at("POST", "app/diag") -> report(body) { it.diag }
        at("GET", "app/version") -> db.getJSONObject("app").takeIf { it.optString("package") == q["package"] }?.let { json(it.without("package")) } ?: NOT_FOUND
        at("GET", "app/download/*") -> File(data, v[0]).takeIf { v[0].endsWith(".apk") && '/' !in v[0] && it.isFile }
            ?.let { Reply(200, it.readBytes(), "application/vnd.android.package-archive") } ?: NOT_FOUND
        at("GET", "img/*") -> image(data)
        at("GET", "client/code") -> device(q["device"] ?: "unknown").let { d -> json(JSONObject().put("code", d.code ?: newCode().also { d.code = it })) }
        at("GET", "client/*/lists") -> json(JSONArray(device(v[0]).lists.map { it.without("password", "m3uUrl") }))
        at("POST", "client/*/lists") -> body?.takeIf { it.has("type") }?.let { l ->
            device(v[0]).lists.add(l.put("id", "L${++ids}").put("active", false)); json(JSONObject().put("id", l.getString("id")))
        } ?: bad
        at("POST", "client/*/lists/*/activate") -> device(v[0]).lists.let { ls ->
            if (ls.none { it.optString("id") == v[1] }) NOT_FOUND else { ls.forEach { it.put("active", it.optString("id") == v[1]) }; ok }
        }
        at("DELETE", "client/*/lists/*") -> done(device(v[0]).lists.removeIf { it.optString("id") == v[1] })
        at("POST", "pairing/devices/*") -> session(v[0]).let { s ->
            json(JSONObject().put("code", s.getString("code")).put("qrPayload", "$url/pairing/sessions/${s.getString("code")}/pair"))
        }
        at("GET", "pairing/devices/*/paired") -> json(JSONArray(paired(v[0]).map { it.without("deviceId") }))
        at("GET", "pairing/status/*") -> pairings[v[0]]?.let { json(JSONObject().put("status", it.getString("status"))) } ?: NOT_FOUND
        at("DELETE", "pairing/sessions/*") -> done(pairings.remove(v[0]) != null)
        // Feed: the phone side of a pairing, {phoneName, phoneModel}.
        at("POST", "pairing/sessions/*/pair") -> pairings[v[0]]?.let { s ->
            s.put("status", "paired").put("phoneName", body?.opt("phoneName")).put("phoneModel", body?.opt("phoneModel")); ok
        } ?: NOT_FOUND
        seg.size >= 3 && seg[0] == "devices" -> deviceRoute(seg[1], Call(method, seg.drop(2), q, body))
        else -> NOT_FOUND
    } }

    /** The /api/devices/{id}/... endpoints (Backend.kt's dev(deviceId) prefix). */
    private fun deviceRoute(id: String, c: Call): Reply = with(c) { val d = device(id); when {
        at("GET", "iptv-config") -> config(id, d)?.let { json(it) } ?: NOT_FOUND
        at("POST", "iptv-config/self") -> body?.let { d.selfConfig = it; ok } ?: bad
        at("GET", "iptv/favorites") -> json(JSONArray(d.favorites))
        at("POST", "iptv/favorites") -> upsert(d.favorites, body, "kind", "itemId")
        at("DELETE", "iptv/favorites/*/*") -> done(d.favorites.removeIf { it.optString("kind") == v[0] && it.optString("itemId") == v[1] })
        at("GET", "iptv/parental") -> json(JSONObject().put("live", JSONArray(d.parentalLive)).put("vod", JSONArray(d.parentalVod)))
        at("POST", "iptv/parental") -> parental(d, body?.optString("kind"))?.let { it.add(body!!.getString("categoryId")); ok } ?: bad
        at("DELETE", "iptv/parental/*/*") -> done(parental(d, v[0])?.remove(v[1]) == true)
        at("PUT", "iptv/pin") -> body?.optString("pin")?.takeIf { it.isNotBlank() }?.let { d.pin = it; ok } ?: bad
        at("GET", "profiles") -> json(JSONObject().put("profiles", JSONArray(d.profiles)).put("active", d.activeProfile))
        at("POST", "profiles") -> body?.takeIf { it.optString("name").isNotBlank() }?.let { p -> d.profiles.add(p.put("id", "p${++ids}")); json(p) } ?: bad
        at("PUT", "profiles/*") -> d.profiles.indexOfFirst { it.optString("id") == v[0] }.takeIf { it >= 0 && body != null }
            ?.let { d.profiles[it] = body!!.put("id", v[0]); ok } ?: NOT_FOUND
        at("DELETE", "profiles/*") -> done(d.profiles.removeIf { it.optString("id") == v[0] }).also { if (d.activeProfile == v[0]) d.activeProfile = null }
        at("POST", "profile/active") -> body?.optString("profileId")?.takeIf { p -> d.profiles.any { it.optString("id") == p } }
            ?.let { d.activeProfile = it; ok } ?: NOT_FOUND
        at("GET", "iptv/continue") -> json(JSONArray(d.continueWatching))
        at("PUT", "iptv/continue") -> upsert(d.continueWatching, body, "kind", "itemId")
        at("GET", "iptv/recent") -> json(JSONArray(d.recent))
        at("POST", "iptv/recent") -> upsert(d.recent, body, "itemId").also { while (d.recent.size > 20) d.recent.removeAt(20) }
        at("GET", "iptv/watched") -> json(JSONArray(d.watched))
        at("POST", "iptv/watched") -> upsert(d.watched, body, "kind", "itemId", "episodeId")
        at("POST", "iptv/reminders") -> body?.takeIf { it.has("channelId") && it.has("startTs") }?.let { d.reminders.add(it.put("id", "r${++ids}")); ok } ?: bad
        // Due from five minutes before the programme starts, until the app deletes it.
        at("GET", "iptv/reminders/due") -> json(JSONArray(d.reminders.filter { it.getLong("startTs") - 5 * 60_000 <= System.currentTimeMillis() }))
        at("DELETE", "iptv/reminders/*") -> done(d.reminders.removeIf { it.optString("id") == v[0] })
        at("POST", "iptv/games-today") -> gamesToday(body?.optJSONArray("channels").objects())
        at("POST", "iptv/games/enrich") -> json(JSONArray(body?.optJSONArray("games").objects().map { g ->
            val a = g.optString("teamA"); val b = g.optString("teamB")
            fixture("$a x $b", minutesOf(g.optString("time")), g.optBoolean("feminino"))?.let { game(it).put("matched", true).put("day", 0) }
                ?: JSONObject().put("matched", false).put("crestA", crest(a)).put("crestB", crest(b))
        }))
        at("POST", "iptv/crests") -> json(JSONArray(strings(body?.optJSONArray("names")).map { JSONObject().put("name", it).put("url", crest(it)) }))
        at("POST", "iptv/backdrops") -> json(JSONObject().put("backdrops", JSONArray(body?.optJSONArray("items").objects().map {
            find(if (it.optString("kind") == "series") "tv" else "movies", it.optString("title"), null)?.opt("backdrop") ?: JSONObject.NULL
        })))
        at("GET", "iptv/tmdb/movie-page") -> page(q["tmdbId"]?.let { byId("movies", it) } ?: find("movies", q["title"], q["year"]), "movies")
        at("GET", "iptv/tmdb/tv-page") -> page(find("tv", q["title"], q["year"]), "tv")
        at("GET", "iptv/tmdb/person/*") -> person(v[0])
        at("GET", "news") -> json(JSONObject().put("items", JSONArray(news(q["topic"]))))
        at("GET", "news/profile") -> json((d.newsProfile?.without() ?: JSONObject()).put("topics", db.getJSONObject("news").getJSONObject("topics")))
        at("PUT", "news/profile") -> body?.let { d.newsProfile = it; ok } ?: bad
        at("GET", "weather") -> db.getJSONObject("weather").let { it.optJSONObject(id) ?: it.optJSONObject("*") }?.let { json(it) } ?: NOT_FOUND
        at("GET", "iptv/voice-intent") -> d.voiceIntents.removeFirstOrNull()?.let { json(it) } ?: NO_CONTENT
        // Feeds for the standalone run: {open, id?, say?} and {keys: [..]}.
        at("POST", "iptv/voice-intent") -> body?.takeIf { it.has("open") }?.let { d.voiceIntents.add(it); ok } ?: bad
        at("POST", "player-keys") -> body?.optJSONArray("keys")?.let { d.playerKeys.addAll(strings(it)); ok } ?: bad
        else -> NOT_FOUND
    } }

    private fun servers(code: String?) = db.getJSONObject("servers").optJSONArray(code.orEmpty()).objects()

    /** The managed config of the device, else its active client list; the server's metadata by its code. */
    private fun config(id: String, d: Device): JSONObject? {
        val src = db.getJSONObject("managed").optJSONObject(id)
            ?: d.lists.firstOrNull { it.optBoolean("active") }?.without("id", "active")?.put("enabled", true)?.put("source", "client")
            ?: return null
        val o = src.without("serverCode")
        servers(src.optString("serverCode")).firstOrNull()?.let { o.put("server", it.without("dns", "maxDns", "dnsMeta").put("id", src.getString("serverCode"))) }
        d.pin?.let { o.put("parentalPin", it) }
        return o
    }

    private fun upsert(list: MutableList<JSONObject>, o: JSONObject?, vararg key: String): Reply {
        if (o == null || !o.has("itemId")) return bad
        list.removeIf { e -> key.all { e.optString(it) == o.optString(it) } }
        list.add(0, o)
        return ok
    }

    private fun parental(d: Device, kind: String?) = when (kind) { "live" -> d.parentalLive; "vod" -> d.parentalVod; else -> null }

    private fun report(body: JSONObject?, to: (Device) -> MutableList<JSONObject>): Reply {
        body ?: return bad
        to(device(body.optString("androidId").ifEmpty { body.optString("mac") }.ifEmpty { "unknown" })).add(body.put("at", System.currentTimeMillis()))
        return ok
    }

    private fun newCode(): String {
        var c: String
        do c = Random.nextInt(100000, 1000000).toString() while (c in pairings || devices.values.any { it.code == c })
        return c
    }

    private fun session(deviceId: String) = JSONObject().put("code", newCode()).put("deviceId", deviceId).put("status", "pending")
        .also { pairings[it.getString("code")] = it }

    private fun paired(deviceId: String) = pairings.values.filter { it.optString("deviceId") == deviceId && it.optString("status") == "paired" }

    private fun keys(deviceId: String, wait: Long): Reply {
        val until = System.currentTimeMillis() + wait.coerceAtMost(20_000)
        val born = synchronized(this) { epoch }
        while (true) {
            val keys = synchronized(this) {
                if (epoch != born) emptyList() else device(deviceId).playerKeys.let { k -> k.toList().also { k.clear() } }
            }
            if (keys.isNotEmpty() || System.currentTimeMillis() >= until) return json(JSONObject().put("keys", JSONArray(keys)))
            Thread.sleep(100)
        }
    }

    // ---- today's games

    private val time = Regex("(\\d{1,2}):(\\d{2})")
    private val women = Regex("\\(\\s*F\\s*\\)|\\bfemin", RegexOption.IGNORE_CASE)

    private fun minutesOf(s: String) = time.find(s)?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    /** Today's fixture whose two teams [text] names, of the same side (women's or men's), kicking off within an hour of [minutes]. */
    private fun fixture(text: String, minutes: Int?, fem: Boolean): JSONObject? {
        val n = " ${norm(text)} "
        return db.getJSONArray("fixtures").objects().firstOrNull { f ->
            n.contains(" ${norm(f.getString("teamA"))} ") && n.contains(" ${norm(f.getString("teamB"))} ") &&
                f.optBoolean("women") == fem && (minutes == null || abs(minutes - minutesOf(f.getString("time"))!!) <= 60)
        }
    }

    /** A fixture as a game row: kickoff, crests, and by the clock its status, minute and score. */
    private fun game(f: JSONObject): JSONObject {
        val start = minutesOf(f.getString("time"))!!
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        val played = now - start
        val status = when { played < 0 -> "pre"; played < 115 -> "in"; else -> "post" }
        val a = f.getString("teamA"); val b = f.getString("teamB")
        val o = JSONObject().put("teamA", a).put("teamB", b).put("timeLabel", "%02d:%02d".format(start / 60, start % 60))
            .put("startMinutes", start).put("women", f.optBoolean("women")).put("league", f.opt("league")).put("status", status)
            .put("crestA", crest(a)).put("crestB", crest(b))
        if (status == "in") o.put("minute", when { played <= 45 -> "$played'"; played < 60 -> "INT"; else -> "${minOf(played - 15, 90)}'" })
        if (status != "pre") o.put("scoreA", f.opt("scoreA")).put("scoreB", f.opt("scoreB"))
        return o
    }

    /** The channels it is sent, matched by name to today's fixtures. */
    private fun gamesToday(channels: List<JSONObject>): Reply {
        val rows = LinkedHashMap<JSONObject, MutableList<String>>()
        for (ch in channels) {
            val name = ch.optString("name")
            val f = fixture(name, minutesOf(name), women.containsMatchIn(name)) ?: continue
            rows.getOrPut(f) { mutableListOf() }.add(ch.optString("streamId"))
        }
        val games = rows.map { (f, ids) -> game(f).put("channelStreamIds", JSONArray(ids)) }.sortedBy { it.getInt("startMinutes") }
        return json(JSONObject().put("games", JSONArray(games)).put("matchedStreamIds", JSONArray(rows.values.flatten())))
    }

    private fun crest(team: String) = db.getJSONObject("crests").let { c -> c.keys().asSequence().firstOrNull { norm(it) == norm(team) }?.let { c.getString(it) } }

    // ---- TMDB-like records

    private fun strings(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    private fun byId(kind: String, id: String) = tmdb.getJSONArray(kind).objects().firstOrNull { it.optString("id") == id }

    /** The record of that title without its year; of several, the one of [year]. */
    private fun find(kind: String, title: String?, year: String?): JSONObject? {
        val all = tmdb.getJSONArray(kind).objects().filter { bareTitle(it.getString("title")) == bareTitle(title ?: return null) }
        return all.firstOrNull { it.optString("year") == year } ?: all.firstOrNull()
    }

    private fun people(list: JSONArray?, role: String) = JSONArray(list.objects().mapNotNull { c ->
        byId("persons", c.getString("id"))?.let { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("photo", it.opt("photo")).put(role, c.opt(role)) }
    })

    private fun details(m: JSONObject) = JSONObject().put("logoUrl", m.opt("logoUrl")).put("tagline", m.opt("tagline"))
        .put("voteAverage", m.opt("voteAverage")).put("certBr", m.opt("certBr")).put("cast", people(m.optJSONArray("cast"), "character"))
        .put("crew", people(m.optJSONArray("crew"), "job")).put("companies", m.optJSONArray("companies") ?: JSONArray())

    private fun card(m: JSONObject) = JSONObject().put("title", m.getString("title")).put("year", m.opt("year"))
        .put("poster", m.opt("poster")).put("voteAverage", m.opt("voteAverage"))

    private fun related(m: JSONObject, kind: String) = strings(m.optJSONArray("related")).mapNotNull { byId(kind, it) }.map(::card)

    private fun page(m: JSONObject?, kind: String) =
        json(if (m == null) JSONObject() else JSONObject().put("details", details(m)).put("related", JSONArray(related(m, kind))))

    /** The person with the titles whose cast or crew names them, newest first. */
    private fun person(id: String): Reply {
        val p = byId("persons", id) ?: return NOT_FOUND
        val credits = listOf("movies" to "movie", "tv" to "tv").flatMap { (key, kind) ->
            tmdb.getJSONArray(key).objects().mapNotNull { m ->
                val c = (m.optJSONArray("cast").objects() + m.optJSONArray("crew").objects()).firstOrNull { it.optString("id") == id }
                c?.let { card(m).put("tmdbId", m.getString("id")).put("kind", kind).put("character", it.opt("character") ?: it.opt("job")) }
            }
        }.sortedByDescending { it.optString("year") }
        return json(p.without().put("filmography", JSONArray(credits)))
    }

    // ---- news, DoH

    private fun news(topic: String?): List<JSONObject> {
        val now = System.currentTimeMillis()
        return db.getJSONObject("news").getJSONArray("items").objects().filter { topic == null || it.optString("topic") == topic }
            .map { it.without("minutesAgo").put("publishedAt", now - it.getLong("minutesAgo") * 60_000) }
            .sortedByDescending { it.getLong("publishedAt") }
    }

    /**
     * Only the name parameter is read in this stub, so any type asked for in the query is ignored
     * and only IPv4 A records come back with a fixed TTL of 60, unlike a JSON DoH resolver such as
     * Google's, which answers the requested record type with each record's own TTL.
     */
    private fun doh(name: String): Reply {
        val ips = if (name.isBlank()) emptyList()
            else runCatching { InetAddress.getAllByName(name).filterIsInstance<Inet4Address>() }.getOrDefault(emptyList())
        // Status 3 (NXDOMAIN) is given for every empty result in this stub, even for a name with
        // only IPv6 addresses or a lookup that failed for another reason, where a JSON DoH
        // resolver gives NOERROR with no answer or SERVFAIL (2).
        val o = JSONObject().put("Status", if (ips.isEmpty()) 3 else 0)
        if (ips.isNotEmpty()) o.put("Answer", JSONArray(ips.map { JSONObject().put("name", "$name.").put("type", 1).put("TTL", 60).put("data", it.hostAddress) }))
        return Reply(200, o.toString().toByteArray(), "application/dns-json")
    }
}
