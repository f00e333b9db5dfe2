/*
 * Logs an account in through WelnoRenConnection and, on success, saves it to the shared
 * PaperScanApplication.accountsList from a coroutine on Dispatchers.Default. Saving runs in a
 * fixed order: reject a duplicate, store the account, then remove the account it replaces, and
 * report the outcome through the completion handler. A login error skips storage and goes straight
 * to the handler. The returned Cancellable forwards cancel to the login's own token.
 */
package com.welnoren.android.paperscan.accounts.model

import android.content.Context
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.http.WelnoRenConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object ConnectorHelper {
    fun performLoginAndSave(account: Account, oldAccount: Account?, loginCompletionHandler: (Throwable?) -> Unit): WelnoRenConnection.Cancellable {
        // Each call gets a fresh scope, and the SupervisorJob stops one failed child from
        // cancelling the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val cancellationToken = WelnoRenConnection(account)
            .login { organizationName: String?, error: WelnoRenConnection.HttpException? ->
                if (error == null) {
                    scope.launch {
                        try {
                            // The duplicate check runs before storing, so a duplicate leaves the
                            // list untouched and keeps the old account.
                            if (PaperScanApplication.accountsList.isAccountDuplicated(account)) {
                                loginCompletionHandler(AccountDuplicationException())
                                return@launch
                            }

                            storeAccount(account, organizationName)

                            // The old account is removed only after storing, so if storing throws,
                            // the old account stays in the list.
                            oldAccount?.let {
                                PaperScanApplication.accountsList.removeAccount(it)
                            }

                            loginCompletionHandler(null)
                        }
                        catch (ex: Throwable) {
                            loginCompletionHandler(ex)
                        }
                    }
                } else {
                    loginCompletionHandler(error)
                }
            }

        return object : WelnoRenConnection.Cancellable {
            override fun cancel() = cancellationToken.cancel()
        }
    }

    /**
     * When the server's organization name differs from the account's, for example null locally but
     * a name reported, a copy is stored. Otherwise the given account is stored as it is.
     */
    private suspend fun storeAccount(account: Account, organizationName: String?) = coroutineScope {
        // Store a copy carrying the organization name reported by the server
        val account = if (account.organization != organizationName) {
            // The copy keeps the token and its expiry; a token account has no password to encrypt.
            Account(account.url, organizationName, account.username, account.password?.let { AccountDataEncryptor.encrypt(it) }, account.accessToken, account.tokenExpireDate)
        } else {
            account
        }
        PaperScanApplication.accountsList.addAccount(account)
    }

    class AccountDuplicationException : Exception() {
        fun getError(context: Context): String {
            return context.getString(R.string.account_already_exists)
        }
    }
}
