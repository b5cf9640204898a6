package tv.belvavio.app.ui

/** How two streams share the screen. */
enum class SplitLayout(val title: String) {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    SIDE("Side by side"),
    PIP("Picture in picture"),
}
