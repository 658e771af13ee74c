package com.valnotor.iptvtv.data

/** Result of [Activation.authenticate]. */
sealed class AuthOutcome {
    /** The code resolved to no server. */
    object InvalidCode : AuthOutcome()
    /** A server answered and refused the user/password. */
    object WrongLogin : AuthOutcome()
    /** No DNS answered. */
    object ServerDown : AuthOutcome()
    /** [dns] accepted the login; [server] is the resolved server in "code" mode. */
    data class Ok(val dns: String, val dnsList: List<String>, val meta: ServerMeta?, val server: ServerInfo?) : AuthOutcome()
}
