/*
 * Credential-storage failure; userPresentable and ignorable start false and are set after
 * construction.
 */
package com.welnoren.android.paperscan.accounts.model

class CredentialsStorageException : Exception {
    var userPresentable = false
    var ignorable = false

    constructor(message: String) : super(message) {

    }

    constructor(message: String, inner: Exception) : super(message, inner) { }
}
