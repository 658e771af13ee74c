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
 * Сетевая диагностика провайдера: сравнивает системный DNS-резолвер,
 * независимый DoH-резолвер, TCP-подключение к найденному IP и
 * HTTP-ответы по сырому IP (с заголовком Host) и по исходному домену,
 * чтобы определить, что именно блокируется на уровне DNS/IP/HTTP.
 * Итоговый [NetVerdict] выводится в [classify].
 */
object NetDiagnostic {

    // отдельный клиент для DoH-запросов с короткими таймаутами
    private val dohProbe: OkHttpClient by lazy {
        Http.client.newBuilder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    // DoH-резолверы, опрашиваются по порядку до первого ответа; the JVM property valnotor.doh
    // (comma-separated) replaces the list (tests, a local stand-in)
    private val DOH_ENDPOINTS = System.getProperty("valnotor.doh",
        "https://1.1.1.1/dns-query," +
        "https://8.8.8.8/dns-query",
    ).split(",")

    /**
     * @param username/password если логин задан — обе HTTP-пробы идут
     *   на player_api.php, и по полю user_info в ответе определяется,
     *   приняты ли учётные данные.
     * @return null, если [serverUrl] не разбирается как URL.
     */
    suspend fun diagnose(serverUrl: String, username: String?, password: String?): NetDiagnosis? {
        val parsed = serverUrl.trim().toHttpUrlOrNull() ?: return null
        val host = parsed.host
        val scheme = parsed.scheme
        val port = if (parsed.port != -1) parsed.port else (if (scheme == "https") 443 else 80)

        // системный резолвер — то, что отдаёт DNS провайдера
        val systemIps = systemResolve(host)
        // независимый DoH — что отвечает сторонний резолвер
        val (dohOk, dohIps) = dohResolve(host)
        // первый IP от DoH (или, если его нет, от системного резолвера)
        // проверяем TCP-подключением; живым считается только при успехе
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
            // по сырому живому IP с заголовком Host исходного домена;
            // только для http
            if (scheme == "http") httpProbe("$scheme://$ip:$port$authPath", host) else (null to null)
        } ?: (null to null)

        // по исходному домену — только если системный резолвер его знает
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
        // ни системный, ни DoH не резолвят хост: если DoH при этом
        // ответил — домен мёртв, иначе нет интернета
        systemIps.isEmpty() && dohIps.isEmpty() ->
            if (dohOk) NetVerdict.DOMAIN_DEAD else NetVerdict.NO_INTERNET
        // DoH знает IP и по нему есть HTTP-ответ, а системный DNS хост
        // не резолвит, либо по домену ответа нет (при этом ответ по IP
        // есть или системные IP не совпадают с DoH)
        (systemIps.isEmpty() || (domHttp == null && ipHttp != null) ||
            (systemIps.isNotEmpty() && dohIps.isNotEmpty() &&
                systemIps.intersect(dohIps.toSet()).isEmpty() &&
                domHttp == null)) &&
            dohIps.isNotEmpty() && ipHttp != null ->
            NetVerdict.OPERATOR_DNS_BLOCK
        // IP от DoH есть, но TCP-подключение к нему не прошло
        dohIps.isNotEmpty() && live == null -> NetVerdict.IP_BLOCK_OR_DOWN
        // 403/451 по любому маршруту
        ipHttp == 403 || ipHttp == 451 || domHttp == 403 || domHttp == 451 -> NetVerdict.GEO_BLOCK
        // сервер ответил, что учётные данные неверны
        auth == false -> NetVerdict.AUTH_INVALID
        // учётные данные приняты или хотя бы один маршрут дал 2xx/3xx
        auth == true ||
            domHttp != null && domHttp in 200..399 ||
            ipHttp != null && ipHttp in 200..399 ->
            NetVerdict.OK
        // ни одного осмысленного ответа — данных недостаточно
        else -> NetVerdict.UNKNOWN
    }

    // --- слои диагностики, каждый ловит Throwable сам по себе -------

    private suspend fun systemResolve(host: String): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Any failure, including an unknown host, becomes an empty list. Duplicate addresses
            // are removed.
            InetAddress.getAllByName(host).map { it.hostAddress }.filterNotNull().distinct()
        }.getOrDefault(emptyList())
    }

    // true в первом элементе — хотя бы один DoH-резолвер ответил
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

    // одна попытка TCP-подключения с таймаутом 6 с; время в мс —
    // ориентир, а не полноценный ping-тест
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
            // при запросе по IP заголовок Host несёт исходный домен;
            // ошибка чтения или разбора тела не теряет HTTP-код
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
