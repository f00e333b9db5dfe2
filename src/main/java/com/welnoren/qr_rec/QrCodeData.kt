/*
 * Parses a QR payload whose fields are separated by "##" into login settings. The first segment is
 * discarded and the rest are read as key/value pairs. Values are URL-decoded as UTF-8, and
 * PLATFORM is required. The getters then decide whether the data supports username/password login
 * or identity-service login.
 */
package com.welnoren.qr_rec

import android.webkit.URLUtil
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

open class QrCodeData @Throws(
    QrCodeDataError.InvalidQrCodeFormat::class,
    UnsupportedEncodingException::class
) constructor(gluedData: String) {
    var serverWebAddress: String? = null
    var organizationName: String? = null
    var username: String? = null
    var organizationId: String? = null
    var identityServerWebAddress: String? = null

    init {
        val dataGlue = "##"
        // For example, "X##PLATFORM##a" splits into ["X", "PLATFORM", "a"].
        var codeParts = gluedData.split(dataGlue).toMutableList()
        if (codeParts.isEmpty()) {
            throw QrCodeDataError.InvalidQrCodeFormat()
        }
        // After the leading segment is dropped, the rest must pair up; ["PLATFORM", "a"] is one
        // key and one value.
        codeParts.removeFirstOrNull()
        if (codeParts.count() % 2 != 0) {
            throw QrCodeDataError.InvalidQrCodeFormat()
        }

        var keysValues = mutableListOf<String>()
        var keysValuesDict = mutableMapOf<String, String?>()
        // Reads keys at even positions and their values at the next odd position. A repeated key
        // overwrites the earlier value.
        for (i in codeParts.indices step 2) {
            keysValues.add(codeParts[i])
            keysValues.map { key -> keysValuesDict.put(codeParts[i], codeParts[i + 1]) }
        }

        // A missing PLATFORM key makes the whole payload invalid.
        serverWebAddress = keysValuesDict["PLATFORM"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: throw QrCodeDataError.InvalidQrCodeFormat()

        organizationName = keysValuesDict["ORGANIZATION"]?.let { URLDecoder.decode(it, "UTF-8") }

        username = keysValuesDict["USERNAME"]?.let { URLDecoder.decode(it, "UTF-8") }

        organizationId = keysValuesDict["ORGID"]?.let { URLDecoder.decode(it, "UTF-8") }

        identityServerWebAddress =
            keysValuesDict["IDSERVICE"]?.let { URLDecoder.decode(it, "UTF-8") }
    }

    private fun String?.isUrlValid(): Boolean = URLUtil.isValidUrl(this)

    /**
     * Requires a valid platform URL, a non-empty organization id and a valid identity service URL.
     */
    val isIdentityServiceLogin: Boolean
        get() {
            if (!serverWebAddress.isUrlValid() || organizationId.isNullOrEmpty()) {
                return false
            }

            if (identityServerWebAddress == null || !identityServerWebAddress.isUrlValid()) {
                return false
            }

            return true
        }

    /**
     * Requires a valid platform URL and both an organization name and a username that are not
     * empty.
     */
    private val isUsernamePasswordLogin: Boolean
        get() {
            if (!serverWebAddress.isUrlValid() || organizationName.isNullOrEmpty() || username.isNullOrEmpty()) {
                return false
            }

            return true
        }

    val isValid: Boolean
        get() = isUsernamePasswordLogin || isIdentityServiceLogin
}
