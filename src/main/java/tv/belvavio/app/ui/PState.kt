/*
 * Closed set of streaming states; Trying and Playing carry an index, Failed carries a message.
 */
package tv.belvavio.app.ui

/** Streaming state. */
sealed interface PState {
    data object FindingLinks : PState
    data class Trying(val index: Int) : PState
    data class Playing(val index: Int) : PState
    data class Failed(val message: String) : PState
}
