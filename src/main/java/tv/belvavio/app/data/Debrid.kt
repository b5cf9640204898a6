package tv.belvavio.app.data

/**
 * readyHashes and refuses have defaults returning null and false, so implementations may leave
 * them out.
 */
interface Debrid {
    val id: String
    val name: String
    val signUpUrl: String
    val signUpSite: String     // the host shown for signing up
    val linkSite: String       // the host the device code is entered at
    val linked: Boolean
    val cachedAccount: DebridAccount?

    /** Batched cached-ness across a whole pack, or null if the service can't say. */
    suspend fun readyHashes(hashes: List<String>): Set<String>? = null

    suspend fun account(): DebridAccount
    suspend fun startLink(): DeviceCode

    /**
     * Polls once. true = linked, false = keep waiting.
     */
    suspend fun pollLink(code: DeviceCode): Boolean

    fun disconnect()

    /** Has this service already refused this exact file? */
    fun refuses(v: Torrentio.Version): Boolean = false

    /** Resolves one version to a playable stream; null when the service has no file to give. */
    suspend fun stream(v: Torrentio.Version, season: Int?, episode: Int?): Ready?
}
