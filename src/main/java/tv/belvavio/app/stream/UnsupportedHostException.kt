package tv.belvavio.app.stream

import java.io.IOException

/**
 * As an IOException, this is caught by any handler for network failures.
 */
class UnsupportedHostException(host: String) : IOException("$host isn't supported yet, try another link")
