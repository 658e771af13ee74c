package com.valnotor.iptvtv.data

import android.util.JsonReader
import android.util.JsonToken

/** Reads a string value, treating a JSON null as blank. */
private fun JsonReader.optStr(): String { if (peek() == JsonToken.NULL) { nextNull(); return "" }; return nextString() }
