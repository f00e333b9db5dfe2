/*
 * Answers the system's account requests for this app. Adding an account hands back an intent for
 * the login screen that carries the caller's response object. Each of the six other requests
 * returns null.
 */
package com.welnoren.android.paperscan.accounts

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welnoren.android.paperscan.activities.ActivityWelnoRenLogin

/**
 * Authenticator of the account type com.welnoren.genericconnector: adding an account from the
 * system settings opens the login screen.
 */
class AccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * Ignores the account type, token type, features and options, so every add request leads to
     * the same login screen.
     */
    override fun addAccount(
        response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
        requiredFeatures: Array<out String>?, options: Bundle?
    ): Bundle {
        val intent = Intent(context, ActivityWelnoRenLogin::class.java)
        // AccountManager starts the intent found under KEY_INTENT, and the response travels with
        // it under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, so the started screen can answer the
        // pending request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    /**
     * A null bundle here means this request type gives no result.
     */
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null

    override fun getAuthTokenLabel(authTokenType: String?): String? = null

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
}
