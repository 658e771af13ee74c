package com.valnotor.iptvtv.ui

/** Página da lista de CLIENTE. */
const val CLIENT_LIST_PAGE_URL = "https://app-site.example/lista"
