/*
 * Bundles a pairing code with its QR payload as a value-equal data class.
 */
package com.valnotor.iptvtv.data

data class PairingInfo(val code: String, val qrPayload: String)
