/*
 * Profile record with equality by all fields; avatar may be null.
 */
package com.valnotor.iptvtv.data

data class Profile(val id: String, val name: String, val avatar: String?, val isKids: Boolean)
