/*
 * Click callback that passes one captured person to onOpenActor.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.TmdbPerson

internal class OpenActorAction(
    private val onOpenActor: (TmdbPerson) -> Unit,
    private val person: TmdbPerson,
) : () -> Unit {
    override fun invoke() = onOpenActor(person)
}
