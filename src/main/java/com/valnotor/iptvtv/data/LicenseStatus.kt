/*
 * Immutable license snapshot: state is always set, while plan, expiry text and trial days left may
 * be null.
 */
package com.valnotor.iptvtv.data

data class LicenseStatus(val state: String, val plan: String?, val expiresAt: String?, val trialDaysLeft: Int?)
