package tv.belvavio.app.data

import java.io.IOException

/** The debrid [service] refused or lacks this device's token: the device is no longer linked to it. */
class Unlinked(val service: String) : IOException("$service isn't linked")
