package com.valnotor.iptvtv.data

/**
 * Constant names are exposed as NetDiagnosis.code, so renaming or retyping one alters that value.
 */
enum class NetVerdict {
    OK,                       // всё работает
    OPERATOR_DNS_BLOCK,       // DNS оператора блокирует адрес
    IP_BLOCK_OR_DOWN,         // IP заблокирован или сервер недоступен
    GEO_BLOCK,                // блокировка по геолокации
    AUTH_INVALID,             // логин/пароль неверны
    DOMAIN_DEAD,              // домен не резолвится
    NO_INTERNET,              // нет интернета
    UNKNOWN
}
