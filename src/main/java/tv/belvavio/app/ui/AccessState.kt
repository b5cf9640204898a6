/*
 * The app's access states are checking, allowed, code required (with optional error and busy
 * flags), revoked, and unreachable.
 */
package tv.belvavio.app.ui

/** État d'accès de l'app. */
sealed interface AccessState {
    data object Checking : AccessState
    data object Ok : AccessState
    data class NeedCode(val error: String? = null, val busy: Boolean = false) : AccessState
    data object Revoked : AccessState
    data object Unreachable : AccessState
}
