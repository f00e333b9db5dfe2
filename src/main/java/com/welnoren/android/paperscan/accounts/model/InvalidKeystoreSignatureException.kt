/*
 * Exception with a message and an optional cause, null by default.
 */
package com.welnoren.android.paperscan.accounts.model

class InvalidKeystoreSignatureException(message: String, cause: Throwable? = null) : Exception(message, cause) {
}
