package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import com.valnotor.iptvtv.data.NewsItem

/** Ação que abre a notícia atual. */
internal fun newsScreenOpenAction(
    item: NewsItem,
    open: MutableState<NewsItem?>,
): () -> Unit = { open.value = item }
