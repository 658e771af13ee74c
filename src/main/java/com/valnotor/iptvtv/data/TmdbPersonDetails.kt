package com.valnotor.iptvtv.data

/** A person's page: details and filmography. Only id, name and the filmography are always present. */
data class TmdbPersonDetails(
    val id: String,
    val name: String,
    val photo: String?,
    val biography: String?,
    val birthday: String?,
    val deathday: String?,
    val placeOfBirth: String?,
    val knownFor: String?,
    val filmography: List<ActorCredit>,
)
