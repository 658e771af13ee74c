/*
 * Renders one person chip per lazy-list index; the chip is clickable only for people with an id.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valnotor.iptvtv.data.TmdbPerson

class PersonsItemContent(
    private val items: List<Any?>,
    private val onOpenActor: (TmdbPerson) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Casts unchecked; a non-TmdbPerson item at this index throws.
        val person = items.get(index) as TmdbPerson
        // Only people with an id can be opened.
        val openActorClick: (() -> Unit)? = person.id?.let {
            // Rebuilt only when the callback or person changes.
            remember(this.onOpenActor, person) {
                {
                    this.onOpenActor(person)
                }
            }
        }
        PersonChip(person, openActorClick)
    }
}
