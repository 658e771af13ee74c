package com.valnotor.iptvtv.ui

/** What the activation form shows: idle, working, or an error message. */
sealed class ActivationUi {
    object Idle : ActivationUi()
    object Loading : ActivationUi()
    data class Error(val msg: String) : ActivationUi()
}
