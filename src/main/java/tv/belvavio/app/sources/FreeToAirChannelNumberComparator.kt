/*
 * Orders FtaChannel values by ascending number via compareValues; equal numbers compare as zero.
 */
package tv.belvavio.app.sources

class FreeToAirChannelNumberComparator : Comparator<FtaChannel> {
    override fun compare(a: FtaChannel, b: FtaChannel): Int = compareValues(a.number, b.number)
}
