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
    fun String.welnoRenServerType(): WelnoRenServerTypeEnum
            = when {
                // Checked before the broader welnoren.cloud rule, since these hosts also contain
                // it and would otherwise be classed as Cloud.
                this.host().contains("group.welnoren.cloud", true) || this.host().contains("login-emea.welnoren.cloud", true) -> WelnoRenServerTypeEnum.InHouse
                this.host().contains("welnoren.cloud", true) -> WelnoRenServerTypeEnum.Cloud
                else -> WelnoRenServerTypeEnum.OnPremise
            }

    @JvmStatic
    fun String.urlWithoutScheme(): String {
        val url =
            when {
                this.startsWith(_httpSchemeSeparated, ignoreCase = true) -> this.lowercase().replace(_httpSchemeSeparated, "")
                this.startsWith(_httpsSchemeSeparated, ignoreCase = true) -> this.lowercase().replace(_httpsSchemeSeparated, "")
                else -> this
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
    fun String.urlWithoutDefaultWelnoRenPath() = this.replace(_defaultWelnoRenPath, "", false).lowercase()

    @JvmStatic
    fun String.host(): String {
        val hostWithoutScheme = this.urlWithoutScheme()
        val nextPath = hostWithoutScheme.indexOf('/')
        return if (nextPath >= 0) {
            hostWithoutScheme.substring(0, nextPath)
        } else {
            hostWithoutScheme
        }
    }

    @JvmStatic
    fun String.welnoRenServerFullWebAddress(shouldBeSecure: Boolean, shouldStripHostName: Boolean = false): String
            = "${this.welnoRenServerWebAddress(shouldBeSecure, shouldStripHostName)}${_defaultWelnoRenPath}"

    @JvmStatic
    fun String.welnoRenServerWebAddress(shouldBeSecure: Boolean, shouldStripHostName: Boolean = false): String
            = "${httpSchemeSeparated(shouldBeSecure)}${if (shouldStripHostName) this.urlWithoutScheme() else this}"
}
