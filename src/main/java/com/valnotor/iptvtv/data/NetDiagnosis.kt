package com.valnotor.iptvtv.data

/** Итог сетевой диагностики; code — имя вердикта. */
data class NetDiagnosis(
    val host: String,
    val port: Int,
    val scheme: String,
    val systemIps: List<String>,        // куда системный резолвер разрезолвил host
    val dohIps: List<String>,           // адреса host, полученные через DoH
    val tcpOkIp: String?,               // IP, до которого реально достучались по TCP
    val tcpLatencyMs: Long?,
    val httpByIpCode: Int?,             // HTTP-код запроса напрямую к tcpOkIp
    val httpByDomainCode: Int?,         // HTTP-код через обычный резолв
    val authValid: Boolean?,            // валиден ли логин/пароль
    val verdict: NetVerdict,
) {
    /**
     * Derived from the enum constant's name, so renaming a NetVerdict constant changes this
     * string; e.g. GEO_BLOCK gives "GEO_BLOCK".
     */
    val code: String get() = verdict.name
}
