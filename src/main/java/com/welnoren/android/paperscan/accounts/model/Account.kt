/*
 * Holds a server URL plus either a username, organization and password or an access token with its
 * expiry. The constructor trims the strings, decrypts the stored password through
 * AccountDataEncryptor, and throws InvalidParameterException when neither credential set is
 * usable. The companion checks are public, so callers can run the same test before building an
 * instance.
 */
package com.welnoren.android.paperscan.accounts.model

import com.welnoren.android.paperscan.utils.UrlTools
import java.io.Serializable
import java.security.InvalidParameterException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

class Account @Throws(InvalidParameterException::class) constructor(
    url: String,
    organization: String?,
    username: String?,
    password: String?,
    val accessToken: String?,
    val tokenExpireDate: LocalDateTime?
) : Serializable {

    var savedStoreDialogsString: String? = null

    val url: String = url.trimEnd()
    val organization: String? = organization?.trimEnd()
    val username: String? = username?.trimEnd()
    /**
     * Property initializers run in order before the later init block, so a malformed stored
     * password throws from decrypt before validation runs.
     */
    val password: String? = password?.let { AccountDataEncryptor.decrypt(password) }
    /**
     * This is computed once, so it stays true after the token later expires.
     */
    val isIdsAccount: Boolean =
        isAccessTokenValid(accessToken, tokenExpireDate)

    init {
        // These names refer to the constructor parameters, which shadow the properties, so
        // validation sees the untrimmed URL and the still-encrypted password.
        if (!isAccountDataValid(
                url,
                organization,
                username,
                password,
                accessToken,
                tokenExpireDate
            )
        ) {
            throw InvalidParameterException("Invalid account data.")
        }
    }

    /**
     * Organization is ignored; usernames match case-insensitively, and two null usernames count as
     * equal.
     */
    fun isEqual(account: Account?) =
        account != null &&
                UrlTools.urlWithoutScheme(account.url) == UrlTools.urlWithoutScheme(this.url) &&
                account.username.equals(this.username, true)

    companion object {

        // For example, an expired token with an empty password fails, while a complete username,
        // password and organization passes whatever the token is.
        fun isAccountDataValid(
            url: String,
            organization: String?,
            username: String?,
            password: String?,
            accessToken: String?,
            tokenExpireDate: LocalDateTime?
        ) = url.isNotEmpty() && (isUserOrgPasswordValid(
            username,
            password,
            organization
        ) || isAccessTokenValid(accessToken, tokenExpireDate))

        private fun isUserOrgPasswordValid(
            username: String?,
            password: String?,
            organization: String?
        ) = !username.isNullOrEmpty() && !password.isNullOrEmpty() && (!organization.isNullOrEmpty())

        // The expiry is read as UTC, and a token expiring at exactly this instant already counts
        // as invalid because the comparison is strict.
        fun isAccessTokenValid(accessToken: String?, tokenExpireDate: LocalDateTime?) =
            !accessToken.isNullOrEmpty() && tokenExpireDate != null && (OffsetDateTime.of(
                tokenExpireDate,
                ZoneOffset.UTC
            ) > OffsetDateTime.now(ZoneOffset.UTC))
    }
}
