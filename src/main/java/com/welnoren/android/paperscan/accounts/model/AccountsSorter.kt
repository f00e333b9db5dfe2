package com.welnoren.android.paperscan.accounts.model

/**
 * Within one organization, accounts are ordered by username; null usernames come first.
 */
object AccountsSorter {
    // Accounts without an organization are sorted to the end
    fun sort(accounts: List<Account>) = accounts.sortedWith(
        compareBy<Account> { it.organization ?: "zzzzzz" }
        .thenBy { it.username } )
}
