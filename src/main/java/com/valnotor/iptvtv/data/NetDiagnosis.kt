package com.valnotor.iptvtv.data

/** Result of the network diagnostic; code is the verdict name. */
data class NetDiagnosis(
    val host: String,
    val port: Int,
    val scheme: String,
    val systemIps: List<String>,        // what the system resolver resolved host to
    val dohIps: List<String>,           // host addresses obtained via DoH
    val tcpOkIp: String?,               // IP that was actually reached over TCP
    val tcpLatencyMs: Long?,
    val httpByIpCode: Int?,             // HTTP code of the request made directly to tcpOkIp
    val httpByDomainCode: Int?,         // HTTP code via normal resolution
    val authValid: Boolean?,            // whether the login/password is valid
    val verdict: NetVerdict,
) {
    /**
     * Derived from the enum constant's name, so renaming a NetVerdict constant changes this
     * string; e.g. GEO_BLOCK gives "GEO_BLOCK".
     */
    val code: String get() = verdict.name
}
