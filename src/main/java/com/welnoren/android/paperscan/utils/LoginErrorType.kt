/*
 * Lists the kinds of failure a login attempt can report.
 */
package com.welnoren.android.paperscan.utils

enum class LoginErrorType {
    HTTP,
    WRONG_ACCOUNT_DATA,
    DUPLICATED_ACCOUNT,
    VERSION_ERROR,
    CONNECTION_ERROR
}
