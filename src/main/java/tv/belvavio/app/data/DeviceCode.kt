/*
 * Holds a device-code sign-in: both codes, direct link, poll interval, expiry.
 */
package tv.belvavio.app.data

data class DeviceCode(
    val deviceCode: String,
    val userCode: String,
    val directUrl: String,
    val interval: Int,
    val expiresAt: Long,
)
