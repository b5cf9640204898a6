package tv.belvavio.app.sources

/** Orders the Pay TV section by channel number. */
class PayTvComparator : Comparator<FtaChannel> {
    /**
     * Equal numbers compare as 0, so stable sorts keep input order.
     */
    override fun compare(a: FtaChannel, b: FtaChannel) = compareValues(a.number, b.number)
}
