/*
 * Stream sources that a SourceRef or StreamLink can name, each with a display title.
 */
package tv.belvavio.app.model

enum class Source(val title: String) {
    VIPROW("VipRow"),
    RUGBYBOX("RugbyBox"),
    MMABOX("MMABox"),
    CRICWATCH("CricWatch"),
    DADDYLIVE("DaddyLive"),
    BUFFSTREAMS("BuffStreams"),
    STREAMFREE("StreamFree"),
    /**
     * Titled Backup, unlike its name.
     */
    BOXNET("Backup"),
    FTA("Free To Air"),
    PLUTO("Pluto TV"),
    TWITCH("Twitch"),
    CDNLIVE("cdnlivetv"),
    PLEX("Plex"),
    SAMSUNG("Samsung TV Plus");
}
