package com.valnotor.iptvtv.data

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Provider network diagnostic: compares the system DNS resolver,
 * an independent DoH resolver, a TCP connection to the found IP and
 * HTTP responses via the raw IP (with a Host header) and via the original domain,
 * to determine what exactly is blocked at the DNS/IP/HTTP level.
 * The resulting [NetVerdict] is derived in [classify].
 */
object NetDiagnostic {

    // separate client for DoH requests with short timeouts
    private val dohProbe: OkHttpClient by lazy {
        Http.client.newBuilder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    // DoH resolvers, queried in order until the first answer; the JVM property valnotor.doh
    // (comma-separated) replaces the list (tests, a local stand-in)
    private val DOH_ENDPOINTS = System.getProperty("valnotor.doh",
        "https://1.1.1.1/dns-query," +
        "https://8.8.8.8/dns-query",
    ).split(",")

    /**
     * @param username/password if a login is set, both HTTP probes go
     *   to player_api.php, and the user_info field in the response determines
     *   whether the credentials were accepted.
     * @return null if [serverUrl] does not parse as a URL.
     */
    suspend fun diagnose(serverUrl: String, username: String?, password: String?): NetDiagnosis? {
        val parsed = serverUrl.trim().toHttpUrlOrNull() ?: return null
        val host = parsed.host
        val scheme = parsed.scheme
        val port = if (parsed.port != -1) parsed.port else (if (scheme == "https") 443 else 80)

        // system resolver: what the provider's DNS returns
        val systemIps = systemResolve(host)
        // independent DoH: what a third-party resolver answers
        val (dohOk, dohIps) = dohResolve(host)
        // the first IP from DoH (or, if there is none, from the system resolver)
        // is checked with a TCP connection; it counts as live only on success
        val probeIp = dohIps.firstOrNull() ?: systemIps.firstOrNull()
        val tcpOk: Pair<Boolean, Long> = probeIp?.let { tcpConnect(it, port) } ?: (false to 0L)
        // The IP probe runs only when the socket actually connected.
        val liveIp = if (tcpOk.first) probeIp else null

        // A blank username probes the root path. A null password is sent as an empty value.
        val authPath = if (!username.isNullOrBlank())
            "/player_api.php?username=${enc(username)}&password=${enc(password.orEmpty())}" else "/"

        // For https this stays (null, null), so classify sees no IP response even when TCP
        // succeeded.
        val ipHttp = liveIp?.let { ip ->
            // via the raw live IP with the Host header of the original domain;
            // only for http
            if (scheme == "http") httpProbe("$scheme://$ip:$port$authPath", host) else (null to null)
        } ?: (null to null)

        // via the original domain, only if the system resolver knows it
        val domainHttp = if (systemIps.isNotEmpty()) {
            httpProbe("$scheme://$host:$port$authPath", null)
        } else (null to null)

        // The auth result comes from the IP probe first and falls back to the domain probe only
        // when the IP probe gave null.
        val verdict = classify(systemIps, dohIps, dohOk, liveIp, ipHttp.first, domainHttp.first, ipHttp.second ?: domainHttp.second)
        // Connect time is reported only for a live IP.
        return NetDiagnosis(host, port, scheme, systemIps, dohIps, liveIp, if (liveIp != null) tcpOk.second else null,
            ipHttp.first, domainHttp.first, ipHttp.second ?: domainHttp.second, verdict)
    }

    /**
     * Branch order matters because the first match wins. A 403 over the IP route with no system
     * IPs is reported as OPERATOR_DNS_BLOCK, not GEO_BLOCK.
     */
    private fun classify(
        systemIps: List<String>, dohIps: List<String>, dohOk: Boolean,
        live: String?, ipHttp: Int?, domHttp: Int?, auth: Boolean?,
    ): NetVerdict = when {
        // neither the system resolver nor DoH resolves the host: if DoH still
        // answered, the domain is dead, otherwise there is no internet
        systemIps.isEmpty() && dohIps.isEmpty() ->
            if (dohOk) NetVerdict.DOMAIN_DEAD else NetVerdict.NO_INTERNET
        // DoH knows the IP and there is an HTTP response via it, while the system DNS
        // does not resolve the host, or there is no response via the domain (while a response via IP
        // exists or the system IPs do not match DoH's)
        (systemIps.isEmpty() || (domHttp == null && ipHttp != null) ||
            (systemIps.isNotEmpty() && dohIps.isNotEmpty() &&
                systemIps.intersect(dohIps.toSet()).isEmpty() &&
                domHttp == null)) &&
            dohIps.isNotEmpty() && ipHttp != null ->
            NetVerdict.OPERATOR_DNS_BLOCK
        // DoH has an IP, but the TCP connection to it failed
        dohIps.isNotEmpty() && live == null -> NetVerdict.IP_BLOCK_OR_DOWN
        // 403/451 on any route
        ipHttp == 403 || ipHttp == 451 || domHttp == 403 || domHttp == 451 -> NetVerdict.GEO_BLOCK
        // the server answered that the credentials are wrong
        auth == false -> NetVerdict.AUTH_INVALID
        // credentials accepted or at least one route gave 2xx/3xx
        auth == true ||
            domHttp != null && domHttp in 200..399 ||
            ipHttp != null && ipHttp in 200..399 ->
            NetVerdict.OK
        // not a single meaningful response: not enough data
        else -> NetVerdict.UNKNOWN
    }

    // --- diagnostic layers, each catches Throwable on its own -------

    private suspend fun systemResolve(host: String): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Any failure, including an unknown host, becomes an empty list. Duplicate addresses
            // are removed.
            InetAddress.getAllByName(host).map { it.hostAddress }.filterNotNull().distinct()
        }.getOrDefault(emptyList())
    }

    // true in the first element: at least one DoH resolver answered
    private suspend fun dohResolve(host: String): Pair<Boolean, List<String>> = withContext(Dispatchers.IO) {
        for (endpoint in DOH_ENDPOINTS) {
            // A null here means the endpoint failed or sent no body, so the next endpoint is
            // tried.
            val ips = runCatching {
                val url = "$endpoint?name=${enc(host)}&type=A"
                val resp = dohProbe.newCall(
                    Request.Builder().url(url).header("Accept", "application/dns-json").build(),
                ).execute().use { it.body?.string() ?: return@runCatching null }
                val ans = JSONObject(resp).optJSONArray("Answer") ?: return@runCatching emptyList<String>()
                (0 until ans.length()).mapNotNull {
                    val e = ans.getJSONObject(it)
                    // Type 1 is an A record. CNAME and other entries in the answer are dropped.
                    if (e.optInt("type") != 1) null else e.optString("data").takeIf(String::isNotBlank)
                }.distinct()
            }.getOrNull()
            // The first endpoint that answers ends the loop, even if it returns no addresses. A
            // missing Answer array yields an empty list, which classify reads as a dead domain.
            if (ips != null) return@withContext true to ips
        }
        // This is false only when every endpoint failed, which classify treats as no internet.
        false to emptyList()
    }

    // a single TCP connection attempt with a 6 s timeout; the time in ms is
    // a rough guide, not a full ping test
    private suspend fun tcpConnect(ip: String, port: Int): Pair<Boolean, Long> = withContext(Dispatchers.IO) {
        // The elapsed time includes socket creation. A failed connect reports 0 ms.
        val t = System.currentTimeMillis()
        runCatching {
            Socket().use { it.connect(InetSocketAddress(ip, port), 6000) }
            true to (System.currentTimeMillis() - t)
        }.getOrDefault(false to 0L)
    }

    private suspend fun httpProbe(url: String, hostHeader: String?): Pair<Int?, Boolean?> = withContext(Dispatchers.IO) {
        runCatching {
            // for a request by IP, the Host header carries the original domain;
            // an error reading or parsing the body does not lose the HTTP code
            Http.client.newCall(
                Request.Builder().url(url).apply { if (hostHeader != null) header("Host", hostHeader) }.build(),
            ).execute().use { r ->
                val code = r.code
                // A failure to read or parse the body yields null auth but keeps the HTTP code.
                val authOk: Boolean? = runCatching {
                    val body = r.body?.string() ?: ""
                    // If user_info is present but auth is not 1, the result is false. Without
                    // user_info it is null, meaning credentials were not judged.
                    if (body.contains("user_info")) {
                        val ui = JSONObject(body).optJSONObject("user_info")
                        ui != null && ui.optInt("auth", 0) == 1
                    } else null
                }.getOrNull()
                code to authOk
            }
        }.getOrDefault(null to null)
    }

    /**
     * Form encoding turns a space into "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
