/*
 * Sports a game can belong to, each with a display title.
 */
package tv.belvavio.app.model

enum class Sport(val title: String, val comingSoon: Boolean = false) {
    RUGBY_LEAGUE("Rugby League"),
    RUGBY_UNION("Rugby Union"),
    AFL("AFL"),
    CRICKET("Cricket"),
    FOOTBALL("Football"),
    BASKETBALL("Basketball"),
    BOXING("Boxing"),
    MMA("MMA / UFC"),
    MOTORSPORT("Motorsport"),
    TENNIS("Tennis"),
    NFL("NFL"),
    GOLF("Golf"),
    DARTS("Darts"),
    HORSE_RACING("Horse Racing"),
    ICE_HOCKEY("Ice Hockey"),
    BASEBALL("Baseball");

    companion object {
        /**
         * Exact, case-sensitive match on constant name; unknown names give null instead of
         * valueOf's exception.
         */
        fun byName(name: String): Sport? = entries.firstOrNull { it.name == name }
    }
}
