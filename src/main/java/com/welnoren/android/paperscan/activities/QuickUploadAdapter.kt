/*
 * Lists the saved accounts in a RecyclerView, with each row showing an account name and a host or
 * organization line. The text shown depends on the server type that UrlTools reports for the
 * account's url. Tapping a row passes that account to the loadBaskets callback given by the
 * caller, which decides what happens next.
 */
package com.welnoren.android.paperscan.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.utils.UrlTools

class QuickUploadAdapter(private var context: Context, private val accounts: List<Account>, private val loadBaskets: (Account) -> Unit)
    : RecyclerView.Adapter<AccountViewHolder>() {

    override fun getItemCount(): Int {
        return accounts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.account_item, parent, false)
        return AccountViewHolder(view)
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val organization = accounts[position].organization
        val accountHost: String = UrlTools.host(accounts[position].url)
        // Holders are recycled, so the information image is hidden on every bind rather than only
        // once.
        holder.informationImage.visibility = View.INVISIBLE
        defineAccountItemData(position, holder, organization, accountHost)
        holder.itemView.setOnClickListener {
            loadBaskets(accounts[position])
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun defineAccountItemData(position: Int, holder: AccountViewHolder, organization: String?, accountHost: String) {
        // OnPremise rows show the username and then the organization with the host in parentheses.
        // For example, organization Sales on host files.local gives "Sales (files.local)". The
        // username must be non-null or !! throws.
        if (UrlTools.welnoRenServerType(accounts[position].url) == UrlTools.WelnoRenServerTypeEnum.OnPremise) {
            val loginName = accounts[position].username!!
            setAccountData(holder, loginName,
                    "$organization ($accountHost)")
        } else if (UrlTools.welnoRenServerType(accounts[position].url) == UrlTools.WelnoRenServerTypeEnum.InHouse) {
            // InHouse accounts missing either the username or the organization fall back to the
            // generic account text and host from string resources.
            if (accounts[position].username.isNullOrEmpty() || accounts[position].organization.isNullOrEmpty()) {
                setAccountData(holder, holder.itemView.context.getString(R.string.ids_account_text),
                        holder.itemView.context.getString(R.string.ids_account_host))
            } else {
                setAccountData(holder, accounts[position].username!!, accounts[position].organization!!)
            }
        } else {
            // Any other server type requires both username and organization, and a null in either
            // throws NullPointerException at !!.
            setAccountData(holder, accounts[position].username!!, accounts[position].organization!!)
        }
    }

    private fun setAccountData(holder: AccountViewHolder, accountName: String?, accountHost: String?) {
        holder.accountName.text = accountName
        holder.accountHost.text = accountHost
    }
}
