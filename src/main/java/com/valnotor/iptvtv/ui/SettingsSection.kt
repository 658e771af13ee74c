/*
 * Settings sections, each with a fixed label and icon text that does not follow the Strings
 * language.
 */
package com.valnotor.iptvtv.ui

enum class SettingsSection(val label: String, val icon: String) {
    MYAPP("Meu App", "\u25b6"),
    PROFILES("Perfil", "\ud83d\udc64"),
    IPTV("Conta IPTV", "\ud83d\udce1"),
    SECURITY("Segurança", "\ud83d\udd12"),
    VOICE("Controle de voz", "\ud83c\udf99"),
}
