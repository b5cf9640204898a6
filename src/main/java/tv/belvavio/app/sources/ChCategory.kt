/*
 * Content buckets for channels, each carrying a display title that may differ from its constant
 * name.
 */
package tv.belvavio.app.sources

enum class ChCategory(val title: String) {
    SPORT("Sport"),
    NEWS("News"),
    MOVIES("Movies"),
    ENTERTAINMENT("Entertainment"),
    CRIME("Crime & Mystery"),
    LIFESTYLE("Food & Lifestyle"),
    KIDS("Kids"),
    DOCUMENTARY("Documentary"),
    MUSIC("Music"),
    GENERAL("General")
}
