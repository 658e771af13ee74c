/*
 * Stores the app's settings and its IPTV list credentials in one private SharedPreferences file.
 * Each ActivationConfig, with its optional server metadata, is written to JSON by hand and read
 * back with lenient defaults. Accounts are kept as a JSON array plus a separate active-id key. The
 * first time loadAccounts finds no array, it migrates a single legacy activation record into a
 * one-item list. Every account change loads the whole list, edits it and rewrites it through
 * saveAccounts, and all writes use apply().
 */
package com.valnotor.iptvtv.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistência dos dados de ativação (SharedPreferences JSON) e ponto único
 * de acesso às preferências (idioma, aceite de disclaimer, PIN parental).
 */
object AppPrefs {
    private const val FILE         = "aura_player_prefs"
    private const val K_ACTIVATION = "activation_json"
    private const val K_ACCOUNTS   = "accounts_json"
    private const val K_ACTIVE     = "active_account_id"
    private const val K_PIN        = "parental_pin"
    private const val K_DISCLAIMER = "legal_accepted_v1"
    private const val K_LANG       = "ui_language"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ── Idioma / disclaimer / PIN ───────────────────────────────────────────
    fun language(ctx: Context): String = prefs(ctx).getString(K_LANG, "pt") ?: "pt"
    fun setLanguage(ctx: Context, lang: String) = prefs(ctx).edit().putString(K_LANG, lang).apply()

    fun legalAccepted(ctx: Context): Boolean = prefs(ctx).getBoolean(K_DISCLAIMER, false)
    /**
     * Only ever stores true; nothing here resets the flag except clearing the preferences file.
     */
    fun setLegalAccepted(ctx: Context) = prefs(ctx).edit().putBoolean(K_DISCLAIMER, true).apply()

    fun parentalPin(ctx: Context): String? = prefs(ctx).getString(K_PIN, null)
    fun savePin(ctx: Context, pin: String) = prefs(ctx).edit().putString(K_PIN, pin).apply()

    // ── Ativação ────────────────────────────────────────────────────────────
    private fun activationToJson(a: ActivationConfig): JSONObject {
        // Nullable fields are written as JSONObject.NULL so the key stays present; on reading,
        // optString returns such values as the text "null", which blankToNull turns back into
        // null.
        val o = JSONObject()
            .put("mode", a.mode)
            .put("code", a.code ?: JSONObject.NULL)
            .put("dnsList", JSONArray(a.dnsList))
            .put("dnsActive", a.dnsActive ?: JSONObject.NULL)
            .put("username", a.username)
            .put("password", a.password)
        // When server is null the key is left out entirely, and activationFromJson then gets null
        // from optJSONObject.
        a.server?.let { s ->
            o.put("server", JSONObject()
                .put("name", s.name ?: JSONObject.NULL)
                .put("gamesCategoryId", s.gamesCategoryId ?: JSONObject.NULL)
                .put("kidsCategoryId", s.kidsCategoryId ?: JSONObject.NULL)
                .put("moviesNewCategoryId", s.moviesNewCategoryId ?: JSONObject.NULL)
                .put("seriesNewCategoryId", s.seriesNewCategoryId ?: JSONObject.NULL)
                .put("adultLive", JSONArray(s.adultLiveCategoryIds.toList()))
                .put("adultVod", JSONArray(s.adultVodCategoryIds.toList()))
                .put("kidsLive", JSONArray(s.kidsLiveCategoryIds.toList()))
                .put("kidsVod", JSONArray(s.kidsVodCategoryIds.toList()))
                .put("kidsSeries", JSONArray(s.kidsSeriesCategoryIds.toList())))
        }
        return o
    }

    /**
     * Maps both blank text and the literal "null" (what optString gives for JSONObject.NULL) to a
     * Kotlin null.
     */
    private fun String.blankToNull(): String? = ifBlank { null }?.takeIf { it != "null" }

    private fun JSONObject.readSet(key: String): Set<String> {
        // A missing or non-array key gives an empty set, and duplicate entries collapse into one.
        val a = optJSONArray(key) ?: return emptySet()
        return (0 until a.length()).map { a.optString(it) }.toSet()
    }

    /**
     * Mode defaults to "dns", and blank dnsList entries are dropped. ServerMeta is built
     * positionally with a null first argument that is never serialized, so this argument order
     * must follow its constructor.
     */
    private fun activationFromJson(o: JSONObject): ActivationConfig =
        ActivationConfig(
            mode = o.optString("mode", "dns"),
            code = o.optString("code").blankToNull(),
            dnsList = (0 until (o.optJSONArray("dnsList") ?: JSONArray()).length())
                .map { (o.optJSONArray("dnsList") ?: JSONArray()).optString(it) }
                .filter { it.isNotBlank() },
            dnsActive = o.optString("dnsActive").blankToNull(),
            username = o.optString("username"),
            password = o.optString("password"),
            server = o.optJSONObject("server")?.let { s ->
                ServerMeta(
                    null,
                    s.optString("name").blankToNull(),
                    s.readSet("adultLive"),
                    s.readSet("adultVod"),
                    s.optString("kidsCategoryId").blankToNull(),
                    s.readSet("kidsLive"),
                    s.readSet("kidsVod"),
                    s.readSet("kidsSeries"),
                    s.optString("gamesCategoryId").blankToNull(),
                    s.optString("moviesNewCategoryId").blankToNull(),
                    s.optString("seriesNewCategoryId").blankToNull(),
                )
            },
        )

    // ── Contas (multi-lista) ────────────────────────────────────────────────
    private fun accountToJson(a: Account): JSONObject =
        JSONObject().put("id", a.id).put("label", a.label).put("config", activationToJson(a.config))

    private fun accountFromJson(o: JSONObject): Account? {
        // Entries with no config or a blank id are skipped by loadAccounts, not treated as errors.
        val cfg = o.optJSONObject("config") ?: return null
        val id = o.optString("id"); if (id.isBlank()) return null
        return Account(id, o.optString("label").ifBlank { "Lista IPTV" }, activationFromJson(cfg))
    }

    fun loadAccounts(ctx: Context): List<Account> {
        val p = prefs(ctx)
        p.getString(K_ACCOUNTS, null)?.let { json ->
            val arr = runCatching { JSONArray(json) }.getOrNull() ?: JSONArray()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::accountFromJson) }
        }
        // compat: migra ativação antiga para uma conta única
        val legacy = loadActivation(ctx) ?: return emptyList()
        val acc = Account(newId(), labelFor(legacy), legacy)
        saveAccounts(ctx, listOf(acc), acc.id)
        return listOf(acc)
    }

    fun activeAccountId(ctx: Context): String? = prefs(ctx).getString(K_ACTIVE, null)

    fun saveAccounts(ctx: Context, accounts: List<Account>, activeId: String?) {
        // Replaces the whole stored list. When activeId is null, the first account becomes active.
        val arr = JSONArray(accounts.map(::accountToJson))
        prefs(ctx).edit().putString(K_ACCOUNTS, arr.toString())
            .putString(K_ACTIVE, activeId ?: accounts.firstOrNull()?.id).apply()
    }

    /** Adiciona (ou atualiza, se mesma lista) até o limite. Retorna a conta ou null se cheio. */
    fun addAccount(ctx: Context, config: ActivationConfig): Account? {
        val list = loadAccounts(ctx).toMutableList()
        fun key(c: ActivationConfig) = "${c.username}@${c.dnsActive ?: c.dnsList.firstOrNull()}"
        val same = list.indexOfFirst { key(it.config) == key(config) }
        // A matching list is replaced in place, keeping its id and refreshing its label, so it
        // never counts against the limit.
        val acc = if (same >= 0) { list[same].copy(label = labelFor(config), config = config).also { list[same] = it } }
        else {
            if (list.size >= MAX_ACCOUNTS) return null
            Account(newId(), labelFor(config), config).also { list.add(it) }
        }
        // Both a new and an updated account become the active one.
        saveAccounts(ctx, list, acc.id)
        return acc
    }

    fun setActive(ctx: Context, id: String) = prefs(ctx).edit().putString(K_ACTIVE, id).apply()

    fun removeAccount(ctx: Context, id: String) {
        val list = loadAccounts(ctx).filterNot { it.id == id }
        // Reads the active id before saving, so removing the active account moves activity to the
        // first remaining one.
        val next = if (activeAccountId(ctx) == id) list.firstOrNull()?.id else activeAccountId(ctx)
        saveAccounts(ctx, list, next)
        // Also clearing the legacy activation key stops the next loadAccounts from migrating it
        // back.
        if (list.isEmpty()) clearActivation(ctx)
    }

    /**
     * Prefers a non-blank server name, then the username, then "Lista IPTV".
     */
    fun labelFor(c: ActivationConfig): String =
        c.server?.name?.takeIf { it.isNotBlank() } ?: c.username.ifBlank { "Lista IPTV" }

    /**
     * Base-36 millisecond timestamp plus a random hex suffix from 0 to ffff; for example, 36 ms
     * with 255 gives "10_ff".
     */
    private fun newId() = "${System.currentTimeMillis().toString(36)}_${(0..0xFFFF).random().toString(16)}"

    fun saveActivation(ctx: Context, a: ActivationConfig) {
        prefs(ctx).edit().putString(K_ACTIVATION, activationToJson(a).toString()).apply()
    }

    fun loadActivation(ctx: Context): ActivationConfig? {
        val json = prefs(ctx).getString(K_ACTIVATION, null) ?: return null
        // Malformed JSON returns null instead of throwing.
        return runCatching { activationFromJson(JSONObject(json)) }.getOrNull()
    }

    fun clearActivation(ctx: Context) {
        // Language, disclaimer and PIN keys are left untouched.
        prefs(ctx).edit().remove(K_ACTIVATION).remove(K_ACCOUNTS).remove(K_ACTIVE).apply()
    }

    /** Limite de listas IPTV salvas no aparelho. */
    const val MAX_ACCOUNTS = 5
}
