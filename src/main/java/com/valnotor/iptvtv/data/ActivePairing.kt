package com.valnotor.iptvtv.data

/** Pairing-session state. [phoneName]/[phoneModel] may be absent. */
data class ActivePairing(val code: String, val status: String, val phoneName: String?, val phoneModel: String?)
