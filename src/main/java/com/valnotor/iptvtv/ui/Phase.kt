/*
 * Enumerates the distinct phases that the UI state can take.
 */
package com.valnotor.iptvtv.ui

// UI state

enum class Phase {
    LOADING,
    READY,
    NO_CONFIG,
    ERROR,
    ACTIVATION,
    LICENSE_BLOCKED,
    PROFILE_PICK,
}
