/*
 * Builds and takes apart WelnoRen server addresses. Scheme prefixes come from httpSchemeSeparated
 * and are cached lazily. urlWithoutScheme strips a leading http or https prefix, host cuts that
 * result at the first slash, and welnoRenServerType classifies the host by substring. The address
 * builders join a scheme prefix, a host and optionally the default platform path.
 */
package com.welnoren.android.paperscan.utils

object UrlTools {
    private const val _schemeSeparator = "://"
    const val _httpScheme = "http"
    const val _httpsScheme = "https"
    const val _defaultWelnoRenPath = "/WelnoRen/Platform"

    @JvmStatic
    fun httpSchemeSeparated(shouldBeSecure: Boolean) = "${if (shouldBeSecure) _httpsScheme else _httpScheme}${_schemeSeparator}"

    private val _httpSchemeSeparated by lazy { httpSchemeSeparated(false) }
    private val _httpsSchemeSeparated by lazy { httpSchemeSeparated(true) }

    enum class WelnoRenServerTypeEnum {
        Cloud,
        InHouse,
        OnPremise
    }

    @JvmStatic
    fun welnoRenServerType(url: String): WelnoRenServerTypeEnum
            = when {
                // Checked before the broader welnoren.cloud rule, since these hosts also contain
                // it and would otherwise be classed as Cloud.
                host(url).contains("group.welnoren.cloud", true) || host(url).contains("login-emea.welnoren.cloud", true) -> WelnoRenServerTypeEnum.InHouse
                host(url).contains("welnoren.cloud", true) -> WelnoRenServerTypeEnum.Cloud
                else -> WelnoRenServerTypeEnum.OnPremise
            }

    @JvmStatic
    fun urlWithoutScheme(address: String): String {
        val url =
            when {
                // A matched prefix is removed from the lowercased address, so the result is all
                // lowercase, and replace drops every occurrence of the prefix. Other addresses
                // keep their case.
                address.startsWith(_httpSchemeSeparated, ignoreCase = true) -> address.lowercase().replace(_httpSchemeSeparated, "")
                address.startsWith(_httpsSchemeSeparated, ignoreCase = true) -> address.lowercase().replace(_httpsSchemeSeparated, "")
                else -> address
            }
        // The substrings below are computed but not used; the URL is returned with only the scheme removed.
        val startPart1 = url.indexOf(_defaultWelnoRenPath, ignoreCase = true)
        if (startPart1 >= 0) {
            url.substring(startPart1, url.length - 1)
        } else {
            val startPart2 = url.indexOf(_defaultWelnoRenPath, ignoreCase = true)
            if (startPart2 >= 0)
                url.substring(startPart2, url.length - 1)
        }

        return url
    }

    @JvmStatic
    fun urlWithoutDefaultWelnoRenPath(url: String) = url.replace(_defaultWelnoRenPath, "", false).lowercase()

    @JvmStatic
    fun host(url: String): String {
        val hostWithoutScheme = urlWithoutScheme(url)
        val nextPath = hostWithoutScheme.indexOf('/')
        return if (nextPath >= 0) {
            hostWithoutScheme.substring(0, nextPath)
        } else {
            hostWithoutScheme
        }
    }

    @JvmStatic
    fun welnoRenServerFullWebAddress(host: String, shouldBeSecure: Boolean, shouldStripHostName: Boolean = false): String
            = "${welnoRenServerWebAddress(host, shouldBeSecure, shouldStripHostName)}${_defaultWelnoRenPath}"

    @JvmStatic
    fun welnoRenServerWebAddress(host: String, shouldBeSecure: Boolean, shouldStripHostName: Boolean = false): String
            = "${httpSchemeSeparated(shouldBeSecure)}${if (shouldStripHostName) urlWithoutScheme(host) else host}"
}
