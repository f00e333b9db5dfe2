/*
 * Stores and reads login accounts in the Android AccountManager under one account type, packing
 * url, organization and username into the account name as pipe-separated fields. Every public
 * operation first checks that the app's signing-certificate hash matches a fixed value, and
 * addAccount, removeAccount and accounts run their AccountManager work under one Mutex. OpenID
 * accounts keep their token and its expiry as user data, while password accounts keep an encrypted
 * password. accounts() rebuilds Account objects from those stored values, and isAccountDuplicated
 * compares a candidate against that list.
 */
package com.welnoren.android.paperscan.accounts.model

import android.accounts.AccountManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.utils.ErrorLogger
import com.welnoren.android.paperscan.utils.SignatureInfo

import java.security.NoSuchAlgorithmException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AccountsList(applicationContext: Context) {

    private var accountManager: AccountManager = AccountManager.get(applicationContext)
    /**
     * Mutex is not reentrant, so code already inside lock.withLock must not call addAccount,
     * removeAccount or accounts on the same instance, or it suspends forever; getAccount takes no
     * lock, which is why removeAccount can call it inside the block.
     */
    private var lock = Mutex()
    private val context: Context = applicationContext

    suspend fun addAccount(account: Account) {

        if (!mobileAccountsSupported())
            throw InvalidKeystoreSignatureException("Listing accounts is only supported when PaperScan is signed with the right keystore.")

        lock.withLock {
            // The name format is url|organization|username, with an empty middle field when
            // organization is null: url "u", no organization and username "joe" give "u||joe", and
            // accounts() splits on '|' to reverse this.
            val accountName = "${account.url}|${account.organization ?: ""}|${account.username}"

            val userData = Bundle()

            // The dialogs string is stored under Saved_Dialogs_Key only when its string form is
            // non-empty, and accounts() reads it back from the same key.
            if (account.savedStoreDialogsString.toString().isNotEmpty()) {
                userData.putString(
                    Saved_Dialogs_Key,
                    account.savedStoreDialogsString
                )
            }

            val newAccount = android.accounts.Account(accountName, type)

            // using OpenID token
            if (!account.accessToken.isNullOrEmpty()) {
                // addAccountExplicitly returns false when the account cannot be added, for example
                // when this name and type already exist, and that is reported as a duplication;
                // token accounts are created with no password, and the token data is written only
                // after creation succeeds.
                if(accountManager.addAccountExplicitly(
                        newAccount,
                        null,
                        userData
                ))
                {
                    accountManager.setUserData(newAccount, "OpenID_Token", account.accessToken);
                    // The expiry is written with formatDateToString's pattern, which accounts()
                    // parses back; tokenExpireDate must be non-null for token accounts, or the !!
                    // throws.
                    accountManager.setUserData(newAccount, "OpenID_Token_Exp", formatDateToString(account.tokenExpireDate!!));
                }
                else
                {
                    throw ConnectorHelper.AccountDuplicationException()
                }
            }
            else{
                // using password instead
                val encryptedPassword = AccountDataEncryptor.encrypt(account.password!!);
                // Password accounts require a non-null password, and the encrypted result is
                // stored as the AccountManager password; Encrypt_Update_Key is set only when
                // encryption returned a value.
                if(accountManager.addAccountExplicitly(
                        newAccount,
                        encryptedPassword,
                        userData
                ))
                {
                    if(encryptedPassword != null)
                        accountManager.setUserData(newAccount, "Encrypt_Update_Key", "true");
                }
                else
                {
                    throw ConnectorHelper.AccountDuplicationException()
                }
            }
        }
    }

    suspend fun removeAccount(account: Account) {

        if (!mobileAccountsSupported())
            throw InvalidKeystoreSignatureException("Listing accounts is only supported when PaperScan is signed with the right keystore.")

        lock.withLock {
            val accountName = "${account.url}|${account.organization ?: ""}|${account.username}"

            // The lookup matches names ignoring case, and a missing account is reported with a
            // user-presentable message.
            val storedAccount = this.getAccount(accountName)

            if(storedAccount == null)
            {
                val error = context.getString(R.string.error_update_account)
                throw CredentialsStorageException(error).apply { userPresentable = true }
            }

            try {
                val result = accountManager.removeAccountExplicitly(storedAccount)
                if (!result) {
                    val error = context.getString(R.string.error_remove_account)
                    throw CredentialsStorageException(error).apply { userPresentable = true }
                }
            } catch (e: CredentialsStorageException) {
                // The exception built above is rethrown unchanged so it keeps userPresentable =
                // true; any other failure is wrapped with the removal message and is not marked
                // presentable.
                throw e
            } catch (e: Exception) {
                val error = context.getString(R.string.error_remove_account)
                throw CredentialsStorageException(error, e)
            }
        }
    }

    suspend fun accounts(): List<Account> {
        if (!mobileAccountsSupported())
            throw InvalidKeystoreSignatureException("Listing accounts is only supported when PaperScan is signed with the right keystore.")

        val result = mutableListOf<Account>()

        lock.withLock {

            val androidAccounts = accountManager.getAccountsByType(type)

            for (androidAccount in androidAccounts) {
                try {
                    val parts = androidAccount.name.split('|')

                    var organization : String?
                    var url : String
                    var username: String

                    // Four parts occur when the organization holds one '|', so "u|a|b|joe" gives
                    // organization "a|b". With three parts, an empty middle field becomes null.
                    // Fewer than three parts throws on indexing and is caught below, so that
                    // account is skipped.
                    if(parts.size == 4) // the organization itself contains a '|'
                    {
                        url = parts[0]
                        organization = parts[1] + '|' + parts[2]
                        username = parts[3]
                    }
                    else{
                        url = parts[0]
                        organization = if(parts[1].isNotEmpty()) parts[1] else null
                        username = parts[2]
                    }

                    val accessToken = accountManager.getUserData(androidAccount, "OpenID_Token")

                    val account: Account

                    // check if account uses OpenID authentication or old style password authentication
                    if (!accessToken.isNullOrEmpty())
                    {
                        val tokenExpDate = accountManager.getUserData(androidAccount, "OpenID_Token_Exp")
                        val formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.ROOT)
                        val time = LocalDateTime.parse(tokenExpDate, formatter)

                        account = Account(
                                url = url,
                                organization = organization,
                                username = username,
                                password = null,
                                accessToken = accessToken,
                                tokenExpireDate = time
                        )

                        account.savedStoreDialogsString = accountManager.getUserData(androidAccount, Saved_Dialogs_Key)

                    } else {
                        // Password accounts get LocalDateTime.MIN as expiry and receive the stored
                        // password exactly as AccountManager returns it; a null password throws
                        // and the account is skipped.
                        account = Account(
                                url = url,
                                organization = organization,
                                username = username,
                                password = accountManager.getPassword(androidAccount)!!,
                                accessToken = null,
                                tokenExpireDate = LocalDateTime.MIN
                        )

                        account.savedStoreDialogsString = accountManager.getUserData(androidAccount, Saved_Dialogs_Key)
                    }

                    result.add(account)
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                }
            }
        }

        return result
    }

    @Throws(Exception::class)
    private fun getAccount(accountName: String) : android.accounts.Account? {
        if (!mobileAccountsSupported())
            throw InvalidKeystoreSignatureException("Listing accounts is only supported when PaperScan is signed with the right keystore.")

        val androidAccounts = accountManager.getAccountsByType(type)

        for (androidAccount in androidAccounts) {
            // Names are compared ignoring case, and the first matching account is returned.
            if(androidAccount.name.equals(accountName, true))
                return androidAccount
        }
        return null
    }

    @Throws(PackageManager.NameNotFoundException::class, NoSuchAlgorithmException::class)
    fun mobileAccountsSupported() =
            SignatureInfo.getSignatureHash(context, context.packageName) == expected_Package_Fingerprint

    suspend fun isAccountDuplicated(newAccount: Account) : Boolean
    {
        return coroutineScope {
            // The listing runs on Dispatchers.Default through the application-wide
            // PaperScanApplication.accountsList, not necessarily this instance; the result is true
            // at the first account whose isEqual matches and false for an empty list.
            withContext(Dispatchers.Default) {
                for (account in PaperScanApplication.accountsList.accounts()) {
                    if (account.isEqual(newAccount)) {
                        return@withContext true
                    }
                }
                false
            }
        }
    }

    private fun formatDateToString(date: LocalDateTime) : String
    {
        // The pattern gives month, day and year, then 24-hour time to the second; fractional
        // seconds are dropped, so a token expiry loses them when accounts() reads it back.
        val formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.ROOT)
        val formattedDate = date.format(formatter)
        return formattedDate
    }

    companion object {
        /**
         * The account type that every lookup and insert uses, so only accounts of this type are
         * listed, found or added.
         */
        private const val type = "com.welnoren.genericconnector"
        private const val Saved_Dialogs_Key = "targets_v2"
        private const val expected_Package_Fingerprint = "EB:33:F9:61:10:CD:B3:88:60:FE:87:C9:C9:B6:80:A8:BF:AD:F5:59"
    }
}
