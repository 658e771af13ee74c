/*
 * Starts the two stand-ins of this folder together: BackendStub (the app's own backend panel) and
 * XtreamStub (the viewer's Xtream IPTV server), both on 127.0.0.1, with the data of stubs/data.
 * Tests call Stubs.start() (ephemeral ports); `main` is the standalone run (ports 8180 and 8181).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

data class Running(val backend: BackendStub, val xtream: XtreamStub, val backendUrl: String, val xtreamUrl: String)

object Stubs {
    private var running: Running? = null

    /**
     * Starts both stand-ins once (per class loader) on ephemeral ports, points the app's settings at
     * them, and on every call forgets all per-device state, so each test begins afresh.
     */
    @Synchronized
    fun start(): Running {
        val r = running ?: launch(File("stubs/data"), 0, 0).also { running = it }
        r.backend.reset()
        val dns = r.backendUrl.removeSuffix("/api") + "/dns-query"
        System.setProperty("valnotor.backend", r.backendUrl)
        System.setProperty("valnotor.doh", dns)
        System.setProperty("valnotor.dohdns", "$dns@127.0.0.1")
        return r
    }

    fun launch(data: File, backendPort: Int, xtreamPort: Int): Running {
        val xtream = XtreamStub(data, xtreamPort)
        val backend = BackendStub(data, backendPort, xtream)
        return Running(backend, xtream, backend.url, xtream.url)
    }
}

/** Standalone: `main <data folder>` serves the backend on :8180 (/api) and Xtream on :8181 until stopped. */
fun main(args: Array<String>) {
    val r = Stubs.launch(File(args.firstOrNull() ?: "stubs/data"), 8180, 8181)
    println("backend stand-in: ${r.backendUrl}  (JSON DoH: ${r.backendUrl.removeSuffix("/api")}/dns-query)")
    println("Xtream stand-in:  ${r.xtreamUrl}/player_api.php")
    CountDownLatch(1).await()
}

// ---- shared by both stand-ins

class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

fun json(v: Any, code: Int = 200) = Reply(code, v.toString().toByteArray())

val NO_CONTENT = Reply(204)
val NOT_FOUND = Reply(404, """{"error":"not found"}""".toByteArray())

/** An HttpServer on 127.0.0.1 whose requests all go to [handle], on a pool of daemon threads. */
fun httpServer(port: Int, handle: (HttpExchange) -> Reply): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { ex ->
            ex.use {
                val r = runCatching { handle(ex) }.getOrElse { Reply(500, it.toString().toByteArray(), "text/plain") }
                ex.responseHeaders.add("Content-Type", r.type)
                ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
                if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
            }
        }
        start()
    }

fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

fun HttpExchange.segments(): List<String> =
    requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }

/** A data file with its placeholders ({xtream}, {backend}) filled in. */
fun readData(dir: File, name: String, vararg fill: Pair<String, String>): JSONObject =
    JSONObject(fill.fold(File(dir, name).readText()) { t, (k, v) -> t.replace(k, v) })

/** The data folder's placeholder picture, served for every image URL of the sample data. */
fun image(dir: File) = Reply(200, File(dir, "image.png").readBytes(), "image/png")

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONObject.without(vararg keys: String) = JSONObject(toString()).also { o -> keys.forEach { o.remove(it) } }

/** Drops JSON null values: org.json on Android reads them back as the text "null". */
fun JSONObject.clean() = also { o -> o.keys().asSequence().toList().filter { o.isNull(it) }.forEach { o.remove(it) } }

/** Accent- and case-blind form of a name: "Grêmio " → "gremio". */
fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    .lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

/** A catalog title without its year: "Rota de Fuga (2023)" and "Céu de Chumbo 2019" → the bare title. */
fun bareTitle(s: String) = norm(s.replace(Regex("\\(\\s*\\d{4}\\s*\\)"), "").replace(Regex("\\s(?:19|20)\\d{2}\\s*$"), ""))
