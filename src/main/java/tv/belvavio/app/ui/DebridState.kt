/*
 * Models a debrid account's status as one sealed type: checking, active or expired with an
 * account, setup for a service, or offline with a message.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Debrid
import tv.belvavio.app.data.DebridAccount
import tv.belvavio.app.data.DeviceCode

sealed interface DebridState {
    data object Checking : DebridState
    data class Active(val account: DebridAccount) : DebridState
    data class Expired(val account: DebridAccount) : DebridState
    data class Setup(
        val service: Debrid,
        val code: DeviceCode? = null,
        val error: String? = null,
    ) : DebridState
    data class Offline(val message: String) : DebridState
}
