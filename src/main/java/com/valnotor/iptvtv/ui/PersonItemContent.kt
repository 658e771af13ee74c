/*
 * Renders the person at a lazy-list index as a MiniPerson, with a remembered OpenActorAction as
 * its click handler.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valnotor.iptvtv.data.TmdbPerson

class PersonItemContent(
    private val items: List<TmdbPerson>,
    private val onOpenActor: (TmdbPerson) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        MiniPerson(
            person = person,
            // Only people with an id can be opened.
            onClick = person.id?.let { remember(onOpenActor, person) {
                OpenActorAction(onOpenActor, person)
            } },
        )
    }
}
