package com.valnotor.iptvtv.data

/**
 * Constant names are exposed as NetDiagnosis.code, so renaming or retyping one alters that value.
 */
enum class NetVerdict {
    OK,                       // everything works
    OPERATOR_DNS_BLOCK,       // the operator's DNS blocks the address
    IP_BLOCK_OR_DOWN,         // IP is blocked or the server is unreachable
    GEO_BLOCK,                // geolocation-based block
    AUTH_INVALID,             // login/password is wrong
    DOMAIN_DEAD,              // domain does not resolve
    NO_INTERNET,              // no internet
    UNKNOWN
}
