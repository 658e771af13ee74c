package com.valnotor.iptvtv.ui

/** Idiomas suportados pela interface; código desconhecido cai em PT. */
enum class Lang(val code: String, val label: String) {
    PT("pt", "🇧🇷  Português"),
    EN("en", "🇺🇸  English")
    ;

    companion object {
        /**
         * Order follows declaration, so PT is listed first.
         */
        val all: List<Lang>
            get() = values().toList()

        /**
         * Matching is exact, so null, "PT" and "pt-BR" all fall back to PT.
         */
        fun fromCode(code: String?): Lang = entries.firstOrNull { it.code == code } ?: PT
    }
}
