package com.welnoren.android.paperscan.utils

import android.content.Context
import com.welnoren.android.paperscan.R

/**
 * The failure of a server call: where it happened (domain), the HTTP code (0 when none) and the
 * server's or the exception's message.
 */
class PaperScanError(val domain: Domain, val code: Int, val message: String?) {

    enum class Domain {
        HTTP,
        PARSING,
        CONNECTION_SETUP
    }

    /**
     * The server refuses a wrong user, password or organization with 401 or 403.
     */
    val errorType: LoginErrorType
        get() = when {
            domain == Domain.CONNECTION_SETUP -> LoginErrorType.CONNECTION_ERROR
            domain == Domain.HTTP && (code == 401 || code == 403) -> LoginErrorType.WRONG_ACCOUNT_DATA
            else -> LoginErrorType.HTTP
        }

    fun getError(context: Context): String = when (errorType) {
        LoginErrorType.CONNECTION_ERROR -> context.getString(R.string.cannot_connect)
        LoginErrorType.WRONG_ACCOUNT_DATA -> context.getString(R.string.incorrect_username_password_organization)
        else -> context.getString(R.string.server_error, code)
    }
}
