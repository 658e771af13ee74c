/*
 * Finds a server address that accepts the given login by trying each candidate DNS in order and
 * returning the first success. Candidates come from the backend code lookup in "code" mode,
 * otherwise from the typed address.
 */
package com.valnotor.iptvtv.data

object Activation {

    fun normalizeDns(s: String): String {
        val v = s.trim()
        return if (v.startsWith("http://") || v.startsWith("https://")) v else "http://$v"
    }

    /**
     * Full authenticate step. Outside "code" mode [code] is ignored and the
     * provided [dnsInput]/[user]/[pass] are used directly. For "code" mode the
     * code is resolved via [Backend.resolveServers] first.
     */
    suspend fun authenticate(
        mode: String,
        code: String,
        dnsInput: String,
        user: String,
        pass: String
    ): AuthOutcome {
        val servers: List<ServerInfo>? =
            if (mode == "code") {
                // A failed lookup becomes null and is reported as InvalidCode, like an empty list.
                runCatching { Backend.resolveServers(code) }.getOrNull()
            } else {
                listOf(ServerInfo("", listOf(normalizeDns(dnsInput)), 1, null, emptyMap()))
            }

        val list = servers?.takeIf { it.isNotEmpty() } ?: return AuthOutcome.InvalidCode

        var sawAuthFail = false
        for (s in list) {
            for (d in s.dns) {
                when (XtreamClient.authTest(d, user, pass)) {
                    XtreamClient.AuthResult.AUTH_OK ->
                        return AuthOutcome.Ok(d, s.dns, s.dnsMeta[d] ?: s.meta, if (mode == "code") s else null)
                    XtreamClient.AuthResult.AUTH_FAIL -> sawAuthFail = true
                    XtreamClient.AuthResult.UNREACHABLE -> {}
                }
            }
        }
        // One rejected login anywhere yields WrongLogin; only all-unreachable yields ServerDown.
        return if (sawAuthFail) AuthOutcome.WrongLogin else AuthOutcome.ServerDown
    }
}
