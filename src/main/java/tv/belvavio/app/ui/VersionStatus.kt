/*
 * Lists version states, each paired with a human-readable label string.
 */
package tv.belvavio.app.ui

enum class VersionStatus(val label: String) {
    CHECKING("Checking…"),
    READY("Ready"),
    NOT_READY("Not ready"),
    FAILED("Didn't play")
}
