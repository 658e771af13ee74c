/*
 * Wraps the app's HTTP calls to its backend in one object. Each suspend method builds a URL under
 * BASE, with device-scoped routes going through dev, sends it through Http, and turns the JSON
 * reply into the app's data classes with org.json. Parsing is defensive: a null reply from Http or
 * unparseable JSON ends in null, an empty collection or false. Malformed entries inside arrays are
 * dropped one at a time through mapNotNull instead of failing the whole list. License, heartbeat,
 * telemetry, purchase and diagnostic calls share licenseBody, so their requests carry the device
 * identity fields plus call-specific keys. BASE is a getter, so it reads the JVM property each
 * time a URL is built, and no other state is kept between calls.
 */
package com.valnotor.iptvtv.data

import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Cliente da API do backend ValnoTor. Tudo em corrotina, nunca trava a UI; falha devolve vazio/default. */
object Backend {
    /** Base URL of the backend; the JVM property valnotor.backend points it elsewhere (tests, a local stand-in). */
    private val BASE get() = System.getProperty("valnotor.backend", "https://backend.example/api")
    /**
     * Form-encodes a value with URLEncoder, so a space becomes "+" and "/" becomes "%2F". Every
     * caller-supplied path segment and query value passes through here before being joined into a
     * URL.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Root of the device-scoped routes. The id is encoded, so an id like "a b" yields
     * ".../devices/a+b".
     */
    private fun dev(deviceId: String) = "$BASE/devices/${enc(deviceId)}"

    /** Resolve um código de servidor → ServerInfo (DNS + metadados). null se inválido ou sem rede. */
    suspend fun resolveServer(code: String): ServerInfo? {
        // A null from Http.getString ends the call with null before any parsing.
        val raw = Http.getString("$BASE/app/server/${enc(code)}")
            ?: return null
        // Malformed JSON is caught by runCatching and returns the same null as a failed request,
        // so callers cannot tell the two apart.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // The result can still be null when the object has no usable "dns" entries.
        return o.parseServerInfo()
    }

    /** Todos os servidores vinculados ao código (multiservidor). null = falha de rede. */
    suspend fun resolveServers(code: String): List<ServerInfo>? {
        // Unlike resolveServer, the reply must be an object that wraps a "servers" array.
        val raw = Http.getString("$BASE/app/servers/${enc(code)}") ?: return null
        // A missing "servers" key also returns null, so it is reported like a failed request
        // rather than as an empty list.
        val arr = runCatching { JSONObject(raw).optJSONArray("servers") }.getOrNull() ?: return null
        // Entries that are not objects, or that have no non-blank DNS, are dropped. The list can
        // be shorter than the array, or empty when none qualify.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.parseServerInfo() }
    }

    /**
     * Builds a ServerInfo from one server object. It returns null unless at least one non-blank
     * DNS string is present, so every ServerInfo it produces has a non-empty dns list.
     */
    private fun org.json.JSONObject.parseServerInfo(): ServerInfo? {
            val dnsArr = optJSONArray("dns") ?: return null
            // Blank entries are removed before the emptiness check, so ["", " "] counts as having
            // no DNS.
            val dns = (0 until dnsArr.length()).map { dnsArr.optString(it) }.filter { it.isNotBlank() }
            if (dns.isEmpty()) return null
            // meta captures this value below, so the per-DNS metadata also carries the top-level
            // server name rather than any name inside the dnsMeta entry.
            val name = strOrNull(this, "name")
            // Reads the category-id fields from whichever object it is given. id is always null
            // here, and missing arrays become empty sets through toStringSet.
            fun meta(s: org.json.JSONObject): ServerMeta {
                return ServerMeta(
                    id = null,
                    name = name,
                    adultLiveCategoryIds = s.optJSONArray("adultLiveCategoryIds").toStringSet(),
                    adultVodCategoryIds = s.optJSONArray("adultVodCategoryIds").toStringSet(),
                    kidsCategoryId = strOrNull(s, "kidsCategoryId"),
                    kidsLiveCategoryIds = s.optJSONArray("kidsLiveCategoryIds").toStringSet(),
                    kidsVodCategoryIds = s.optJSONArray("kidsVodCategoryIds").toStringSet(),
                    kidsSeriesCategoryIds = s.optJSONArray("kidsSeriesCategoryIds").toStringSet(),
                    gamesCategoryId = strOrNull(s, "gamesCategoryId"),
                    moviesNewCategoryId = strOrNull(s, "moviesNewCategoryId"),
                    seriesNewCategoryId = strOrNull(s, "seriesNewCategoryId"),
                )
            }
            // Maps each DNS key of "dnsMeta" to its own ServerMeta, so one DNS can carry category
            // ids that differ from the server-wide ones.
            val byDns = mutableMapOf<String, ServerMeta>()
            optJSONObject("dnsMeta")?.let { dm ->
                val keys = dm.keys()
                // Keys whose value is not an object are skipped. A dnsMeta of {"a": {...}, "b": 5}
                // yields only the "a" entry.
                while (keys.hasNext()) { val k = keys.next(); dm.optJSONObject(k)?.let { byDns[k] = meta(it) } }
            }
            // maxDns falls back to 4 when absent. meta(this) builds the server-wide metadata from
            // the top level of the same object that holds "dns".
            return ServerInfo(optString("name"), dns, optInt("maxDns", 4), meta(this), byDns)
    }

    /** Listas do aparelho pelo backend (/client/{deviceId}/lists). Falha → []. */
    suspend fun clientLists(deviceId: String): List<ClientListItem> {
        // A failed request and an unparseable reply both give an empty list, so an empty result
        // does not prove that the device has no lists.
        val s = Http.getString("$BASE/client/${enc(deviceId)}/lists") ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            // Non-object entries are skipped instead of aborting the whole list.
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            // Blank names and types fall back to "Lista" and "xtream". active defaults to false
            // when the key is absent.
            ClientListItem(
                id = o.optString("id"), name = o.optString("name").ifBlank { "Lista" },
                type = o.optString("type").ifBlank { "xtream" },
                serverUrl = strOrNull(o, "serverUrl"), username = strOrNull(o, "username"),
                serverCode = strOrNull(o, "serverCode"), active = o.optBoolean("active"),
            )
        }
    }

    /**
     * Posts an empty JSON object. The Boolean is whatever Http.postJson reports for the request.
     */
    suspend fun clientActivateList(deviceId: String, listId: String): Boolean =
        Http.postJson("$BASE/client/${enc(deviceId)}/lists/${enc(listId)}/activate", "{}")

    /**
     * Removes one list by id. Both the device id and the list id are encoded into the path.
     */
    suspend fun clientDeleteList(deviceId: String, listId: String): Boolean =
        Http.delete("$BASE/client/${enc(deviceId)}/lists/${enc(listId)}")

    /** Cadastra lista direto (Xtream ou M3U). Devolve o id salvo ou null. */
    suspend fun clientAddList(
        deviceId: String, name: String, type: String,
        serverUrl: String?, username: String?, password: String?, m3uUrl: String?, serverCode: String?,
    ): String? {
        // Absent optional fields are written as JSONObject.NULL so that the key is still sent,
        // with an explicit JSON null. org.json drops a key whose value is put as a plain Kotlin
        // null.
        val payload = JSONObject().apply {
            put("name", name); put("type", type)
            put("serverUrl", serverUrl ?: JSONObject.NULL); put("username", username ?: JSONObject.NULL)
            put("password", password ?: JSONObject.NULL); put("m3uUrl", m3uUrl ?: JSONObject.NULL)
            put("serverCode", serverCode ?: JSONObject.NULL)
        }.toString()
        // The reply body is needed to read the new id, so this uses postJsonForString rather than
        // postJson.
        val s = Http.postJsonForString("$BASE/client/${enc(deviceId)}/lists", payload) ?: return null
        // A missing or blank "id" in the reply counts as failure. The method then returns null
        // even though the request itself produced a body.
        return runCatching { JSONObject(s).optString("id").ifBlank { null } }.getOrNull()
    }

    /** Código curto do aparelho (/client/code). null = falha. */
    suspend fun fetchDeviceCode(androidId: String, mac: String?): String? {
        // A null mac is sent as an empty "mac" parameter rather than being left out of the query.
        val s = Http.getString("$BASE/client/code?device=${enc(androidId)}&mac=${enc(mac.orEmpty())}") ?: return null
        // Returns null when "code" is missing, JSON null or blank.
        return runCatching { strOrNull(JSONObject(s), "code") }.getOrNull()
    }

    // ---- Licença via backend: o body sempre carrega a identidade do aparelho (MAC, ANDROID_ID, modelo).
    private fun DeviceIdentity.licenseBody(extra: JSONObject.() -> Unit = {}): String =
        JSONObject().apply {
            // Identity fields are written first and extra() runs last, so call-specific keys land
            // in the same object after mac, androidId and deviceModel. A missing mac or androidId
            // goes as an explicit JSON null.
            put("mac", mac ?: JSONObject.NULL); put("androidId", androidId ?: JSONObject.NULL)
            put("deviceModel", model); extra()
        }.toString()

    /**
     * Shared parser for license replies. Null input, bad JSON or a missing "state" all give null.
     */
    private fun parseLicense(txt: String?): LicenseStatus? {
        val o = txt?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        // The "?: return null" inside the argument list makes state mandatory. trialDaysLeft is
        // null when the key is missing or JSON null; otherwise it is the integer value, e.g. 3.
        return LicenseStatus(
            state = strOrNull(o, "state") ?: return null, plan = strOrNull(o, "plan"),
            expiresAt = strOrNull(o, "expiresAt"),
            trialDaysLeft = if (o.isNull("trialDaysLeft")) null else o.optInt("trialDaysLeft"),
        )
    }

    /** Ativa a licença (mode + code/dns/username). Devolve o estado novo ou null se o backend recusou. */
    suspend fun licenseActivate(id: DeviceIdentity, mode: String, code: String?, dns: String?, username: String?): LicenseStatus? =
        parseLicense(Http.postJsonForString("$BASE/app/license/activate", id.licenseBody {
            // code and dns go as explicit JSON null when not given, so the backend always receives
            // both keys alongside mode.
            put("mode", mode); put("username", username); put("code", code ?: JSONObject.NULL); put("dns", dns ?: JSONObject.NULL)
        }))

    /**
     * Sends only the identity fields. The reply goes through the same parseLicense used for
     * activation.
     */
    suspend fun licenseStatus(id: DeviceIdentity): LicenseStatus? =
        parseLicense(Http.postJsonForString("$BASE/app/license/status", id.licenseBody()))

    /** Report de compra Google Play. Devolve o estado novo ou null se o backend recusou. */
    suspend fun reportPlayPurchase(
        id: DeviceIdentity, productId: String, purchaseToken: String,
    ): LicenseStatus? {
        // Adds productId and purchaseToken to the identity fields.
        val raw = Http.postJsonForString("$BASE/app/billing/play", id.licenseBody {
            put("productId", productId); put("purchaseToken", purchaseToken)
        }) ?: return null
        // Unlike the other license calls, the reply is an envelope and not a bare license object,
        // so it is parsed here first.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // The envelope must carry ok true. A reply without "ok" counts as refused, because
        // optBoolean defaults to false.
        if (!obj.optBoolean("ok")) return null
        // The nested license object is turned back into a string so parseLicense can reuse its
        // string-based parsing. A missing "license" yields null.
        return parseLicense(obj.optJSONObject("license")?.toString())
    }

    /** Heartbeat do app: identidade do aparelho + modo/servidor/DNS/versão. */
    suspend fun appHeartbeat(id: DeviceIdentity, mode: String, serverRef: String?, dns: String?, appVersion: String, platform: String? = null) {
        // The Boolean from postJson is ignored, so a failed heartbeat goes unnoticed by the
        // caller.
        Http.postJson("$BASE/app/heartbeat", id.licenseBody {
            put("mode", mode); put("serverRef", serverRef ?: JSONObject.NULL); put("dns", dns ?: JSONObject.NULL); put("appVersion", appVersion)
            // platform is optional with a null default, so older callers still produce a body that
            // has the key set to JSON null.
            put("platform", platform ?: JSONObject.NULL)
        })
    }

    /** Telemetria de playback (/app/telemetry). */
    suspend fun appTelemetry(
        id: DeviceIdentity, event: String, dns: String?, serverRef: String?,
        channelId: String? = null, channelName: String? = null, nodeIp: String? = null,
        network: String? = null, bandwidthKbps: Int? = null, ttffMs: Long? = null,
        rebufferCount: Int? = null, rebufferMs: Long? = null, appVersion: String? = null,
    ) {
        // IP do LB: o host do DNS da lista resolvido via DohDns.
        val lbIp = dns?.replace(Regex("^https?://", RegexOption.IGNORE_CASE), "")
            ?.substringBefore("/")?.substringBefore(":")?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { DohDns.resolvedIp(it) }
        Http.postJson("$BASE/app/telemetry", id.licenseBody {
            // Every optional metric is written, as JSON null when not supplied, so the telemetry
            // payload always has the same set of keys.
            put("event", event); put("dns", dns ?: JSONObject.NULL); put("serverRef", serverRef ?: JSONObject.NULL); put("lbIp", lbIp ?: JSONObject.NULL)
            put("nodeIp", nodeIp ?: JSONObject.NULL); put("channelId", channelId ?: JSONObject.NULL); put("channelName", channelName ?: JSONObject.NULL)
            put("network", network ?: JSONObject.NULL); put("bandwidthKbps", bandwidthKbps ?: JSONObject.NULL)
            put("ttffMs", ttffMs ?: JSONObject.NULL); put("rebufferCount", rebufferCount ?: JSONObject.NULL)
            put("rebufferMs", rebufferMs ?: JSONObject.NULL); put("appVersion", appVersion ?: JSONObject.NULL)
        })
    }

    /** Report de diagnóstico (/app/diag): veredito + host. */
    suspend fun reportDiag(id: DeviceIdentity, verdict: String, host: String, platform: String? = null) {
        // As with the heartbeat, the Boolean from postJson is discarded.
        Http.postJson("$BASE/app/diag", id.licenseBody {
            put("verdict", verdict); put("host", host); put("platform", platform ?: JSONObject.NULL)
        })
    }

    /** Cria a sessão de pareamento (multi) → código + payload do QR. null = sem rede. */
    suspend fun createPairing(deviceId: String): PairingInfo? {
        // The body is always {"multi":true}. The device id appears only in the path.
        val s = Http.postJsonForString("$BASE/pairing/devices/${enc(deviceId)}", """{"multi":true}""") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // A reply without a non-blank code is treated as failure, even if the rest of the JSON
        // parsed.
        val code = strOrNull(o, "code") ?: return null
        // When the backend sends no qrPayload, the pairing code itself becomes the QR content.
        return PairingInfo(code = code, qrPayload = strOrNull(o, "qrPayload") ?: code)
    }

    /** Lê o estado da sessão de pareamento; null = sem rede. */
    suspend fun fetchPairingStatus(code: String): String? {
        val s = Http.getString("$BASE/pairing/status/${enc(code)}") ?: return null
        // Returns null for bad JSON and for a missing or blank status as well, so null does not
        // strictly mean there is no network.
        return runCatching { JSONObject(s) }.getOrNull()?.let { strOrNull(it, "status") }
    }

    /** Encerra o pareamento. */
    suspend fun revokePairing(code: String): Boolean =
        Http.delete("$BASE/pairing/sessions/${enc(code)}")

    /** Sessões pareadas do aparelho (multi). [] = sem rede. */
    suspend fun fetchPairedList(deviceId: String): List<ActivePairing> {
        // A failed request gives an empty list, the same result as having no paired sessions.
        val s = Http.getString("$BASE/pairing/devices/${enc(deviceId)}/paired") ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            // Entries without a non-blank code are dropped. status falls back to "paired" when the
            // key is absent.
            ActivePairing(
                code = strOrNull(o, "code") ?: return@mapNotNull null,
                status = o.optString("status", "paired"),
                phoneName = strOrNull(o, "phoneName"), phoneModel = strOrNull(o, "phoneModel"),
            )
        }
    }

    /** Sessão ativa → info do celular, ou null. */
    suspend fun fetchActivePairing(deviceId: String): ActivePairing? {
        // A single object follows the same field rules as each entry of fetchPairedList.
        val s = Http.getString("$BASE/pairing/devices/${enc(deviceId)}/active") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // The "?: return null" on code makes the whole result null when the active session has no
        // code.
        return ActivePairing(
            code = strOrNull(o, "code") ?: return null,
            status = o.optString("status", "paired"),
            phoneName = strOrNull(o, "phoneName"), phoneModel = strOrNull(o, "phoneModel"),
        )
    }

    /** Versão publicada p/ o checker de atualização. null = sem rede/sem versão. */
    suspend fun fetchAppVersion(packageName: String): AppVersion? {
        val s = Http.getString("$BASE/app/version?package=${enc(packageName)}") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // -1 marks a missing versionCode, and the check below rejects any value of 0 or less.
        val code = o.optLong("versionCode", -1)
        // A version without a download URL cannot be installed, so the method returns null before
        // it looks at the code.
        val apk = strOrNull(o, "apkUrl") ?: return null
        if (code <= 0) return null
        return AppVersion(strOrNull(o, "versionName"), code, apk)
    }

    /** Identificador do dispositivo: extra "deviceId" da intent, senão o ANDROID_ID, senão "unknown". */
    fun resolveDeviceId(ctx: Context, intent: Intent?): String {
        // A non-blank intent extra takes priority over the system id.
        intent?.getStringExtra("deviceId")?.takeIf { it.isNotBlank() }?.let { return it }
        // runCatching guards the Settings lookup. An exception and a null ANDROID_ID both end in
        // "unknown".
        return runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrDefault(null) ?: "unknown"
    }

    /** Deep-link entre apps ValnoTor: extra "valnotor.open" (+ "valnotor.channelId" opcional). */
    fun resolveDeepLink(intent: Intent?): DeepLink? {
        // Without a non-blank "valnotor.open" there is no deep link at all. The channel id below
        // is optional and becomes null when blank.
        val open = intent?.getStringExtra("valnotor.open")?.takeIf { it.isNotBlank() } ?: return null
        val id = intent.getStringExtra("valnotor.channelId")?.takeIf { it.isNotBlank() }
        return DeepLink(open, id)
    }

    /** Notícias do aparelho (GET {device}/news). topic null = todos os assuntos. Offline/erro → null. */
    suspend fun fetchNews(deviceId: String, topic: String? = null): List<NewsItem>? {
        // The topic is added only when given, e.g. topic "futebol" gives ".../news?topic=futebol".
        val q = if (topic != null) "?topic=${enc(topic)}" else ""
        val s = Http.getString("${dev(deviceId)}/news$q") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // A reply without "items" is a successful empty list. That differs from a failed request
        // or bad JSON, which return null.
        val arr = o.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            val io = arr.optJSONObject(it) ?: return@mapNotNull null
            // Items without a title are dropped. publishedAt defaults to 0 when it is missing.
            val title = io.optString("title").takeIf { t -> t.isNotBlank() } ?: return@mapNotNull null
            NewsItem(title, io.optString("source"), io.optString("topic"), strOrNull(io, "link"),
                strOrNull(io, "image"), strOrNull(io, "summary"), io.optLong("publishedAt", 0))
        }
    }

    /** Clima da cidade do aparelho (GET {device}/weather). null = sem cidade ou offline. */
    suspend fun fetchWeather(deviceId: String): WeatherNow? {
        val s = Http.getString("${dev(deviceId)}/weather") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // A reply without a city is treated as having no weather, so the method returns null.
        val city = strOrNull(o, "city") ?: return null
        // temp defaults to 0 and code to -1 when absent. max and min stay null when missing or
        // JSON null, instead of becoming 0.
        return WeatherNow(
            city = city, temp = o.optInt("temp"), code = o.optInt("code", -1),
            text = o.optString("text"),
            max = if (o.isNull("max")) null else o.optInt("max"),
            min = if (o.isNull("min")) null else o.optInt("min"),
        )
    }

    /** Escudos dos times: POST /iptv/crests { names } → [{ name, url }]. Falha → mapa vazio. */
    suspend fun fetchTeamCrests(deviceId: String, names: List<String>): Map<String, String?> {
        // All names go in one request as {"names":[...]}.
        val body = org.json.JSONObject().put("names", org.json.JSONArray(names))
        val s = Http.postJsonForString("${dev(deviceId)}/iptv/crests", body.toString()) ?: return emptyMap()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyMap()
        // The map is keyed by the "name" the backend echoes back. A requested name the backend
        // omits is absent from the map, and a repeated name keeps the last url seen.
        val out = HashMap<String, String?>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out[o.optString("name")] = strOrNull(o, "url")
        }
        return out
    }

    /** Perfil de notícias (GET {device}/news/profile) — interesses + time + tópicos disponíveis. */
    suspend fun fetchNewsProfile(deviceId: String): NewsProfile? {
        val s = Http.getString("${dev(deviceId)}/news/profile") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // With no interests array, the default is the single interest "geral".
        val interests = o.optJSONArray("interests")
            ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: listOf("geral")
        // Each topic key is paired with its "label". The key itself is used only when the value is
        // not an object, e.g. {"f1": true} gives ("f1", "f1").
        val topics = o.optJSONObject("topics")?.let { t ->
            t.keys().asSequence().map { k -> k to (t.optJSONObject(k)?.optString("label") ?: k) }.toList()
        } ?: emptyList()
        return NewsProfile(interests, strOrNull(o, "team"), topics)
    }

    /** Salva interesses + time (PUT {device}/news/profile). */
    suspend fun saveNewsProfile(deviceId: String, interests: List<String>, team: String?): Boolean =
        Http.putJson("${dev(deviceId)}/news/profile",
            JSONObject().put("interests", org.json.JSONArray(interests)).put("team", team ?: JSONObject.NULL).toString())

    /** Intenção de voz parseada no backend (GET /iptv/voice-intent). null = nada/offline. */
    suspend fun fetchVoiceIntent(deviceId: String): DeepLink? {
        val s = Http.getString("${dev(deviceId)}/iptv/voice-intent") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // "open" is required, while "id" and "say" are optional.
        val open = strOrNull(o, "open") ?: return null
        return DeepLink(kind = open, channelId = strOrNull(o, "id"), say = strOrNull(o, "say"))
    }

    /** Teclas remotas enfileiradas pelo painel (long-poll de até 20s). Falha/nada → []. */
    suspend fun pollPlayerKeys(deviceId: String): List<String> {
        // The wait value is in milliseconds. The coroutine stays suspended for as long as the
        // backend holds the request.
        val s = Http.getString("${dev(deviceId)}/player-keys?wait=20000") ?: return emptyList()
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return emptyList()
        val arr = o.optJSONArray("keys") ?: return emptyList()
        // Blank keys are filtered out, so the result holds only usable key names.
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /** GET {device}/iptv-config — config IPTV do aparelho. null = falha. */
    suspend fun fetchConfig(deviceId: String): IptvConfig? {
        val s = Http.getString("${dev(deviceId)}/iptv-config") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // The nested "server" object is optional. Without it, the config's server field is null.
        val so = o.optJSONObject("server")
        // Defaults when keys are missing: type "xtream", parentalPin "0000", enabled false, source
        // "admin".
        return IptvConfig(
            type = o.optString("type", "xtream"),
            name = strOrNull(o, "name"),
            serverUrl = strOrNull(o, "serverUrl"), username = strOrNull(o, "username"),
            password = strOrNull(o, "password"), m3uUrl = strOrNull(o, "m3uUrl"),
            server = if (so != null) ServerMeta(
                id = so.optString("id").takeIf { it.isNotBlank() }, name = so.optString("name").takeIf { it.isNotBlank() },
                adultLiveCategoryIds = so.optJSONArray("adultLiveCategoryIds").toStringSet(),
                adultVodCategoryIds = so.optJSONArray("adultVodCategoryIds").toStringSet(),
                kidsCategoryId = so.optString("kidsCategoryId").takeIf { it.isNotBlank() },
                kidsLiveCategoryIds = so.optJSONArray("kidsLiveCategoryIds").toStringSet(),
                kidsVodCategoryIds = so.optJSONArray("kidsVodCategoryIds").toStringSet(),
                kidsSeriesCategoryIds = so.optJSONArray("kidsSeriesCategoryIds").toStringSet(),
                gamesCategoryId = so.optString("gamesCategoryId").takeIf { it.isNotBlank() },
                moviesNewCategoryId = so.optString("moviesNewCategoryId").takeIf { it.isNotBlank() },
                seriesNewCategoryId = so.optString("seriesNewCategoryId").takeIf { it.isNotBlank() },
            ) else null,
            parentalPin = o.optString("parentalPin", "0000"),
            enabled = o.optBoolean("enabled", false),
            source = o.optString("source", "admin"),
        )
    }

    /** Envia URL/usuário/senha (+ código) do próprio aparelho (POST /iptv-config/self). true = aceito. */
    suspend fun pushSelfConfig(deviceId: String, serverUrl: String?, username: String?,
                               password: String?, code: String?): Boolean {
        val body = org.json.JSONObject()
            .put("serverUrl", serverUrl).put("username", username).put("password", password)
            .put("code", code ?: org.json.JSONObject.NULL)
        // Success is judged only by getting a non-null reply body. Its content is not inspected.
        return Http.postJsonForString("${dev(deviceId)}/iptv-config/self", body.toString()) != null
    }

    /** Favoritos do aparelho no backend. Falha → []. */
    suspend fun fetchFavorites(deviceId: String): List<Favorite> {
        val s = Http.getString("${dev(deviceId)}/iptv/favorites") ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            arr.optJSONObject(it)?.let { o ->
                val kind = when (o.optString("kind")) { "live" -> FavoriteKind.LIVE; "series" -> FavoriteKind.SERIES; else -> FavoriteKind.VOD }
                Favorite(kind, o.optString("itemId"), o.optString("name").takeIf { n -> n.isNotBlank() },
                         o.optString("image").takeIf { n -> n.isNotBlank() }, o.optString("streamUrl").takeIf { n -> n.isNotBlank() })
            }
        }
    }

    /** Adiciona favorito no backend. Best-effort. */
    suspend fun addFavorite(deviceId: String, fav: Favorite) {
        // The kind is written as the lowercased enum name, the same strings fetchFavorites maps
        // back, e.g. FavoriteKind.SERIES becomes "series".
        val body = org.json.JSONObject().put("kind", fav.kind.name.lowercase()).put("itemId", fav.itemId)
            .put("name", fav.name).put("image", fav.image).put("streamUrl", fav.streamUrl).toString()
        Http.postJson("${dev(deviceId)}/iptv/favorites", body)
    }

    /** Remove favorito no backend. Best-effort. */
    suspend fun removeFavorite(deviceId: String, kind: FavoriteKind, itemId: String) {
        // The same lowercased kind is used as a path segment, and the item id is encoded.
        Http.delete("${dev(deviceId)}/iptv/favorites/${kind.name.lowercase()}/${enc(itemId)}")
    }

    /** Categorias bloqueadas pelo controle parental (ao vivo/filmes). */
    suspend fun fetchParentalCats(deviceId: String): Pair<Set<String>, Set<String>> {
        // Both sets are empty on failure, so callers see no blocked categories while offline.
        val s = Http.getString("${dev(deviceId)}/iptv/parental") ?: return emptySet<String>() to emptySet()
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return emptySet<String>() to emptySet()
        // The first set holds live categories and the second holds vod categories. A missing array
        // gives an empty set.
        return o.optJSONArray("live").toStringSet() to o.optJSONArray("vod").toStringSet()
    }

    /** Bloqueia uma categoria (kind = "live" | "vod"). */
    suspend fun addParentalCat(deviceId: String, kind: String, categoryId: String): Boolean =
        Http.postJson("${dev(deviceId)}/iptv/parental", org.json.JSONObject().put("kind", kind).put("categoryId", categoryId).toString())

    /** Desbloqueia uma categoria (kind = "live" | "vod"). */
    suspend fun removeParentalCat(deviceId: String, kind: String, categoryId: String): Boolean =
        Http.delete("${dev(deviceId)}/iptv/parental/${kind}/${enc(categoryId)}")

    /**
     * A profile needs a non-blank id. Blank names become "Perfil", and isKids defaults to false.
     */
    private fun JSONObject.toProfile(): Profile? {
        val id = strOrNull(this, "id") ?: return null
        return Profile(id = id, name = optString("name").ifBlank { "Perfil" }, avatar = strOrNull(this, "avatar"), isKids = optBoolean("isKids"))
    }

    /** Perfis do aparelho + id do perfil ativo. Falha → [] e "". */
    suspend fun fetchProfiles(deviceId: String): Pair<List<Profile>, String> {
        val s = Http.getString("${dev(deviceId)}/profiles") ?: return emptyList<Profile>() to ""
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return emptyList<Profile>() to ""
        val arr = o.optJSONArray("profiles") ?: return emptyList<Profile>() to ""
        // Entries without an id are dropped. The active id comes from the same reply as the
        // profile list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toProfile() } to o.optString("active")
    }

    /**
     * Returns the profile as the backend echoes it, so the id is assigned by the server. The
     * result is null when the reply is missing or has no id.
     */
    suspend fun createProfile(deviceId: String, name: String, avatar: String?, isKids: Boolean): Profile? {
        val body = org.json.JSONObject().put("name", name).put("avatar", avatar ?: org.json.JSONObject.NULL).put("isKids", isKids).toString()
        val s = Http.postJsonForString("${dev(deviceId)}/profiles", body) ?: return null
        return runCatching { JSONObject(s) }.getOrNull()?.toProfile()
    }

    /**
     * Sends the full set of fields for the given id, with avatar as JSON null when not given.
     */
    suspend fun updateProfile(deviceId: String, id: String, name: String, avatar: String?, isKids: Boolean): Boolean {
        val body = org.json.JSONObject().put("name", name).put("avatar", avatar ?: org.json.JSONObject.NULL).put("isKids", isKids).toString()
        return Http.putJson("${dev(deviceId)}/profiles/${enc(id)}", body)
    }

    suspend fun deleteProfile(deviceId: String, id: String): Boolean =
        Http.delete("${dev(deviceId)}/profiles/${enc(id)}")

    /**
     * Posts to the singular "profile/active" route with the chosen id in the body.
     */
    suspend fun setActiveProfile(deviceId: String, profileId: String): Boolean =
        Http.postJson("${dev(deviceId)}/profile/active", org.json.JSONObject().put("profileId", profileId).toString())

    /** Continuar assistindo no backend. [] = falha/offline. */
    suspend fun fetchContinue(deviceId: String): List<ContinueItem> {
        val s = Http.getString("${dev(deviceId)}/iptv/continue") ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            // kind defaults to "vod", and both positions default to 0 when absent. Blank text
            // fields become null.
            arr.optJSONObject(it)?.let { o ->
                ContinueItem(
                    kind = o.optString("kind", "vod"), itemId = o.optString("itemId"),
                    episodeId = o.optString("episodeId").takeIf { n -> n.isNotBlank() },
                    name = o.optString("name").takeIf { n -> n.isNotBlank() },
                    image = o.optString("image").takeIf { n -> n.isNotBlank() },
                    streamUrl = o.optString("streamUrl").takeIf { n -> n.isNotBlank() },
                    positionSecs = o.optLong("positionSecs"), durationSecs = o.optLong("durationSecs"),
                )
            }
        }
    }

    /** Salva/atualiza o continuar assistindo no backend. Best-effort. */
    suspend fun saveContinue(deviceId: String, item: ContinueItem) {
        val body = org.json.JSONObject()
            .put("kind", item.kind).put("itemId", item.itemId).put("episodeId", item.episodeId)
            .put("name", item.name).put("image", item.image).put("streamUrl", item.streamUrl)
            .put("positionSecs", item.positionSecs).put("durationSecs", item.durationSecs).toString()
        // Sent with PUT to the collection route, with no id in the path. The result is ignored.
        Http.putJson("${dev(deviceId)}/iptv/continue", body)
    }

    /** Canais recentes no backend. [] = falha. */
    suspend fun fetchRecent(deviceId: String): List<RecentChannel> {
        val s = Http.getString("${dev(deviceId)}/iptv/recent") ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            // Blank name, image or streamUrl become null, while itemId is kept as read.
            arr.optJSONObject(it)?.let { o ->
                RecentChannel(
                    itemId = o.optString("itemId"),
                    name = o.optString("name").takeIf { n -> n.isNotBlank() },
                    image = o.optString("image").takeIf { n -> n.isNotBlank() },
                    streamUrl = o.optString("streamUrl").takeIf { n -> n.isNotBlank() },
                )
            }
        }
    }

    /** Registra um canal recente no backend. Best-effort. */
    suspend fun addRecent(deviceId: String, item: RecentChannel) {
        val body = org.json.JSONObject()
            .put("itemId", item.itemId).put("name", item.name)
            .put("image", item.image).put("streamUrl", item.streamUrl).toString()
        // The result of postJson is ignored, so a failure is not reported.
        Http.postJson("${dev(deviceId)}/iptv/recent", body)
    }

    /** Itens assistidos no backend, como chaves "kind:itemId:episodeId". Falha → vazio. */
    suspend fun fetchWatched(deviceId: String): Set<String> {
        val s = Http.getString("${dev(deviceId)}/iptv/watched") ?: return emptySet()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptySet()
        // Collected into a set, so duplicate entries collapse. A missing episodeId still leaves
        // the trailing separator, e.g. kind live, itemId 7 and no episode give "live:7:".
        val out = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // chave kind:itemId:episodeId
            out.add("${o.optString("kind")}:${o.optString("itemId")}:${o.optString("episodeId")}")
        }
        return out
    }

    /** Marca um item como assistido no backend. Best-effort. */
    suspend fun addWatched(deviceId: String, kind: String, itemId: String, episodeId: String) {
        // Sends the same three fields that fetchWatched joins into its key.
        val body = org.json.JSONObject().put("kind", kind).put("itemId", itemId).put("episodeId", episodeId).toString()
        Http.postJson("${dev(deviceId)}/iptv/watched", body)
    }

    /** Grava um lembrete no backend. Best-effort. */
    suspend fun addReminder(deviceId: String, r: Reminder) {
        // startTs is written as a number, and the other fields are written as given.
        val body = org.json.JSONObject()
            .put("channelId", r.channelId).put("channelName", r.channelName)
            .put("channelStreamUrl", r.channelStreamUrl).put("channelLogo", r.channelLogo)
            .put("programTitle", r.programTitle).put("startTs", r.startTs).toString()
        Http.postJson("${dev(deviceId)}/iptv/reminders", body)
    }

    /** Lembretes vencidos → o app dispara a notificação. [] = nada/offline. */
    suspend fun fetchDueReminders(deviceId: String): List<Reminder> {
        val s = Http.getString("${dev(deviceId)}/iptv/reminders/due") ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            // startTs defaults to 0 when missing. Blank text fields become null.
            arr.optJSONObject(it)?.let { o ->
                Reminder(
                    id = o.optString("id"), channelId = o.optString("channelId"),
                    channelName = o.optString("channelName").takeIf { n -> n.isNotBlank() },
                    channelStreamUrl = o.optString("channelStreamUrl").takeIf { n -> n.isNotBlank() },
                    channelLogo = o.optString("channelLogo").takeIf { n -> n.isNotBlank() },
                    programTitle = o.optString("programTitle").takeIf { n -> n.isNotBlank() },
                    startTs = o.optLong("startTs"),
                )
            }
        }
    }

    /** Remove um lembrete no backend. Best-effort. */
    suspend fun deleteReminder(deviceId: String, id: String) {
        Http.delete("${dev(deviceId)}/iptv/reminders/${enc(id)}")
    }

    /** Enriquece jogos com escudos, campeonato, status e placar (POST /iptv/games/enrich).
     *  Resposta alinhada por índice a [games]; chave = GameMatch.key. Falha → {}. */
    suspend fun fetchGamesEnrich(deviceId: String, games: List<GameMatch>): Map<String, GameEnrich> {
        // An empty input skips the request entirely.
        if (games.isEmpty()) return emptyMap()
        val arr = org.json.JSONArray()
        // Games are sent in list order, because the reply is matched back to them by position.
        for (m in games) arr.put(org.json.JSONObject()
            .put("teamA", m.teamA).put("teamB", m.teamB).put("time", m.timeLabel).put("feminino", m.feminino))
        val body = org.json.JSONObject().put("games", arr).toString()
        val s = Http.postJsonForString("${dev(deviceId)}/iptv/games/enrich", body) ?: return emptyMap()
        val r = runCatching { org.json.JSONArray(s) }.getOrNull() ?: return emptyMap()
        val out = HashMap<String, GameEnrich>()
        for (i in 0 until r.length()) {
            val o = r.optJSONObject(i) ?: continue
            // Reply entries beyond the number of games sent have no match and are skipped. For
            // example, 2 games and 3 results give at most 2 map entries.
            val m = games.getOrNull(i) ?: continue
            // Keyed by GameMatch.key, so two games with the same key keep the later result. Scores
            // and day are null when missing or JSON null.
            out[m.key] = GameEnrich(
                crestA = o.optString("crestA").takeIf { it.isNotBlank() },
                crestB = o.optString("crestB").takeIf { it.isNotBlank() },
                matched = o.optBoolean("matched", false),
                league = o.optString("league").takeIf { it.isNotBlank() },
                status = o.optString("status").takeIf { it.isNotBlank() },
                minute = o.optString("minute").takeIf { it.isNotBlank() },
                scoreA = if (o.isNull("scoreA")) null else o.optInt("scoreA"),
                scoreB = if (o.isNull("scoreB")) null else o.optInt("scoreB"),
                day = if (o.isNull("day")) null else o.optInt("day"),
            )
        }
        return out
    }

    /** Jogos do dia (POST /iptv/games-today): confrontos, hora, placar, status e canais onde passa.
     *  null = sem canais ou falha. */
    suspend fun fetchTodayGames(deviceId: String, channels: List<LiveChannel>): TodayGames? {
        // Without channels there is no request, and the result is null.
        if (channels.isEmpty()) return null
        val arr = org.json.JSONArray()
        // Each channel is sent as its id under "streamId", plus its name.
        for (c in channels) arr.put(org.json.JSONObject().put("streamId", c.id).put("name", c.name))
        val body = org.json.JSONObject().put("channels", arr).toString()
        val s = Http.postJsonForString("${dev(deviceId)}/iptv/games-today", body) ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // A reply without "games" still succeeds, with an empty game list.
        val ga = o.optJSONArray("games") ?: JSONArray()
        val games = (0 until ga.length()).mapNotNull { i ->
            val g = ga.optJSONObject(i) ?: return@mapNotNull null
            // A missing channelStreamIds gives an empty list for that game.
            val chans = g.optJSONArray("channelStreamIds")
                ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            TodayGameRow(
                teamA = g.optString("teamA"), teamB = g.optString("teamB"),
                timeLabel = g.optString("timeLabel"), startMinutes = g.optInt("startMinutes"),
                women = g.optBoolean("women"),
                league = strOrNull(g, "league"), status = strOrNull(g, "status"),
                minute = strOrNull(g, "minute"),
                scoreA = if (g.isNull("scoreA")) null else g.optInt("scoreA"),
                scoreB = if (g.isNull("scoreB")) null else g.optInt("scoreB"),
                crestA = strOrNull(g, "crestA"), crestB = strOrNull(g, "crestB"),
                channelStreamIds = chans,
            )
        }
        // The stream ids the backend matched to any game. The set is empty when the key is absent.
        val m = o.optJSONArray("matchedStreamIds")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
        return TodayGames(games, m)
    }

    /** Backdrops em lote pra home (/iptv/backdrops). Resultado alinhado a [items]; falha → lista de nulls. */
    suspend fun fetchBackdrops(deviceId: String, items: List<FeaturedItem>): List<String?> {
        // Empty input returns an empty list without a request.
        if (items.isEmpty()) return emptyList()
        val arr = org.json.JSONArray()
        // Any kind other than SERIES is sent as "movie".
        for (item in items) arr.put(org.json.JSONObject()
            .put("kind", if (item.kind == ContentKind.SERIES) "series" else "movie")
            .put("title", item.title))
        val body = org.json.JSONObject().put("items", arr).toString()
        val s = Http.postJsonForString("${dev(deviceId)}/iptv/backdrops", body)
            ?: return List(items.size) { null }
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return List(items.size) { null }
        val ba = o.optJSONArray("backdrops") ?: return List(items.size) { null }
        // The output always has items.size entries. Positions past the reply, JSON nulls and blank
        // strings become null, e.g. 3 items with ["a", null] give ["a", null, null].
        return List(items.size) { i -> if (i < ba.length() && !ba.isNull(i)) ba.optString(i).takeIf { it.isNotBlank() } else null }
    }

    /**
     * Turns missing keys, JSON null and blank strings into null. A non-string value is returned as
     * its string form through optString.
     */
    private fun strOrNull(o: JSONObject, k: String): String? =
        if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }

    /** The strings of an array; a missing array gives an empty set. */
    private fun JSONArray?.toStringSet(): Set<String> =
        if (this == null) emptySet() else (0 until length()).map { optString(it) }.toSet()

    /**
     * Maps credit objects to TmdbPerson. The role is "character" when present, otherwise "job", so
     * cast and crew share one shape. Non-object entries are dropped.
     */
    private fun JSONArray?.toPersons(): List<TmdbPerson> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { i ->
            optJSONObject(i)?.let { o ->
                TmdbPerson(o.optString("name"), strOrNull(o, "character") ?: strOrNull(o, "job"), strOrNull(o, "photo"), strOrNull(o, "id"))
            }
        }

    /** Página do ator (/iptv/tmdb/person): bio, datas e filmografia. */
    suspend fun fetchPerson(deviceId: String, personId: String): TmdbPersonDetails? {
        val s = Http.getString("${dev(deviceId)}/iptv/tmdb/person/${enc(personId)}") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // A reply without an id is treated as having no person data.
        val id = strOrNull(o, "id") ?: return null
        val filmography = o.optJSONArray("filmography")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { c ->
                    val tid = c.optString("tmdbId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // kind defaults to "movie". Credits need both a tmdbId and a title, and
                    // voteAverage is null when missing.
                    val kind = c.optString("kind").ifBlank { "movie" }
                    val title = c.optString("title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    ActorCredit(tid, kind, title, strOrNull(c, "year"), strOrNull(c, "character"),
                        strOrNull(c, "poster"), if (c.isNull("voteAverage")) null else c.optDouble("voteAverage"))
                }
            }
        } ?: emptyList()
        // name is read with optString, while the other text fields go through strOrNull.
        return TmdbPersonDetails(id = id, name = o.optString("name"), photo = strOrNull(o, "photo"),
            biography = strOrNull(o, "biography"), birthday = strOrNull(o, "birthday"),
            deathday = strOrNull(o, "deathday"), placeOfBirth = strOrNull(o, "placeOfBirth"),
            knownFor = strOrNull(o, "knownFor"), filmography = filmography)
    }

    /**
     * Shared by the movie and TV page calls. It splits one reply into optional details and a
     * related list, and either part can be null or empty on its own.
     */
    private fun parseTmdbPage(o: org.json.JSONObject): Pair<TmdbMovieDetails?, List<RelatedMovie>> {
        val det = o.optJSONObject("details")?.let { dd ->
                TmdbMovieDetails(
                    logoUrl = strOrNull(dd, "logoUrl"), tagline = strOrNull(dd, "tagline"),
                    voteAverage = if (dd.isNull("voteAverage")) null else dd.optDouble("voteAverage"),
                    certBr = strOrNull(dd, "certBr"), cast = dd.optJSONArray("cast").toPersons(),
                    crew = dd.optJSONArray("crew").toPersons(),
                    companies = dd.optJSONArray("companies")?.let { a ->
                        (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { c -> TmdbCompany(c.optString("name"), strOrNull(c, "logo")) } }
                    } ?: emptyList(),
                )
        }
        val rel = o.optJSONArray("related")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { r ->
                    val title = r.optString("title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // Related titles here carry an empty itemId and a null name. fetchTmdbRelated,
                    // by contrast, keeps only entries that carry an itemId.
                    RelatedMovie("", null, title, strOrNull(r, "year"), strOrNull(r, "poster"),
                        voteAverage = if (r.isNull("voteAverage")) null else r.optDouble("voteAverage"))
                }
            }
        } ?: emptyList()
        return det to rel
    }

    /** Separa título e ano: remove "(aaaa)" ou um ano 19xx/20xx no fim do nome. */
    fun cleanTitleYear(name: String, yearIn: String?): Pair<String, String?> {
        // Strips a trailing parenthesized year, e.g. "Matrix (1999)" becomes "Matrix".
        var title = name.replace(Regex("\\(\\s*\\d{4}\\s*\\)\\s*$"), "").trim()
        // The given year is used only if it is exactly four digits. Otherwise the first "(dddd)"
        // anywhere in the original name is used.
        var year = yearIn?.takeIf { it.matches(Regex("\\d{4}")) } ?: Regex("\\((\\d{4})\\)").find(name)?.groupValues?.get(1)
        // Looks for a bare 19xx or 20xx year after a space at the end of the already-cleaned
        // title.
        val trail = Regex("\\s((?:19|20)\\d{2})$").find(title)?.groupValues?.get(1)
        // The trailing year is removed only when it agrees with the known year or no year is
        // known. "Duna 2021" gives ("Duna", "2021"), but "Blade Runner 2049" with yearIn "2017"
        // keeps its full title.
        if (trail != null && (year == null || trail == year)) { title = title.removeSuffix(trail).trim(); if (year == null) year = trail }
        return title to year
    }

    /** Dados TMDB de filme numa só chamada: extras + relacionados (title/tmdbId/year). Offline → null. */
    suspend fun fetchTmdbMoviePage(deviceId: String, tmdbId: String?, title: String, year: String?):
        Pair<TmdbMovieDetails?, List<RelatedMovie>>? {
        // title is always sent. tmdbId and year are appended only when non-null, e.g. tmdbId
        // "603", title "Matrix" and no year give "title=Matrix&tmdbId=603".
        val qs = buildString { append("title=${enc(title)}")
            if (tmdbId != null) append("&tmdbId=${enc(tmdbId)}"); if (year != null) append("&year=${enc(year)}") }
        val s = Http.getString("${dev(deviceId)}/iptv/tmdb/movie-page?$qs") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        return parseTmdbPage(o)
    }

    /** Dados TMDB de série por título (+ ano). Offline → null. */
    suspend fun fetchTmdbTvPage(deviceId: String, title: String, year: String?): Pair<TmdbMovieDetails?, List<RelatedMovie>>? {
        // Same query shape as the movie page, but without a tmdbId.
        val qs = buildString { append("title=${enc(title)}"); if (year != null) append("&year=${enc(year)}") }
        val s = Http.getString("${dev(deviceId)}/iptv/tmdb/tv-page?$qs") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // Parsed by the same parseTmdbPage as the movie page, so both routes return the same pair
        // shape.
        return parseTmdbPage(o)
    }

    /** Extras TMDB de um filme pelo tmdbId. null = sem dados/offline. */
    suspend fun fetchTmdbMovie(deviceId: String, tmdbId: String): TmdbMovieDetails? {
        val s = Http.getString("${dev(deviceId)}/iptv/tmdb/movie/${enc(tmdbId)}") ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // Here the details fields sit at the top level of the reply, unlike parseTmdbPage, which
        // reads them from a nested "details" object.
        val companies = o.optJSONArray("companies")?.let { a ->
            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { c -> TmdbCompany(c.optString("name"), strOrNull(c, "logo")) } }
        } ?: emptyList()
        return TmdbMovieDetails(
            logoUrl = strOrNull(o, "logoUrl"), tagline = strOrNull(o, "tagline"),
            voteAverage = if (o.isNull("voteAverage")) null else o.optDouble("voteAverage"),
            certBr = strOrNull(o, "certBr"),
            cast = o.optJSONArray("cast").toPersons(),
            crew = o.optJSONArray("crew").toPersons(),
            companies = companies,
        )
    }

    /** Filmes relacionados casados com o catálogo do servidor (só itens com itemId). [] = nada/offline. */
    suspend fun fetchTmdbRelated(deviceId: String, tmdbId: String): List<RelatedMovie> {
        val s = Http.getString("${dev(deviceId)}/iptv/tmdb/movie/${enc(tmdbId)}/related") ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            arr.optJSONObject(it)?.let { o ->
                val itemId = o.optString("itemId").takeIf { v -> v.isNotBlank() } ?: return@mapNotNull null
                RelatedMovie(
                    itemId = itemId, name = strOrNull(o, "name"),
                    title = o.optString("title"), year = strOrNull(o, "year"),
                    poster = strOrNull(o, "poster"),
                    voteAverage = if (o.isNull("voteAverage")) null else o.optDouble("voteAverage"),
                )
            }
        }
    }

    /** Persiste o PIN parental no backend. Best-effort. */
    suspend fun savePin(deviceId: String, pin: String) {
        // The result of putJson is discarded here. updateParentalPin sends the same request and
        // returns the result.
        Http.putJson("${dev(deviceId)}/iptv/pin", org.json.JSONObject().put("pin", pin).toString())
    }

    /** Troca o PIN parental. Devolve true se o servidor aceitou. */
    suspend fun updateParentalPin(deviceId: String, pin: String): Boolean =
        Http.putJson("${dev(deviceId)}/iptv/pin", org.json.JSONObject().put("pin", pin).toString())
}
