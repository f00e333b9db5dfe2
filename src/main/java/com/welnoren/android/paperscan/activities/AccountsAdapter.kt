/*
 * Fills a RecyclerView with one row per Account from a fixed list: onCreateViewHolder inflates
 * account_item rows and onBindViewHolder fills them on every bind. Binding picks the two text
 * lines from the account's server type, dims IDS accounts and blocks login from them, and shows an
 * information icon only for them. Other rows call the startLoginActivity callback passed in by the
 * owning screen. Every bind resets text, opacity, icon visibility and click listeners, because
 * holders are reused between accounts.
 */
package com.welnoren.android.paperscan.activities

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.utils.UrlTools

internal class AccountsAdapter(
    private var context: Context,
    private val accounts: List<Account>,
    private val startLoginActivity: (Account) -> Unit
) : RecyclerView.Adapter<AccountViewHolder>() {

    /**
     * Uses the position as the id, so an id names a slot in the list rather than a particular
     * account.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return accounts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.account_item, parent, false)
        return AccountViewHolder(view)
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        // organization is read here but is used only in the on-premise branch of
        // defineAccountItemData.
        val organization = accounts[position].organization
        val accountHost = UrlTools.host(accounts[position].url)

        // IDS account names are drawn dimmed at 54% opacity, other names at full opacity.
        if (accounts[position].isIdsAccount) {
            holder.accountName.alpha = 0.54f
        } else {
            holder.accountName.alpha = 1f
        }

        defineAccountItemData(position, holder, organization, accountHost)
        setInformationDialogListener(holder, position)

        // IDS accounts get no row click (a recycled row loses its old one), so they cannot start a
        // login from this list.
        if (!accounts[position].isIdsAccount) {
            holder.itemView.setOnClickListener { startLoginActivity(accounts[position]) }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }

    /**
     * Chooses the row's two lines by server type. An on-premise account shows its user name over
     * "organization (host)", so organization Sales at host scan.example.com gives "Sales
     * (scan.example.com)". Any other type shows its user name over its organization. An in-house
     * account missing either value gets the two placeholder strings instead.
     */
    private fun defineAccountItemData(
        position: Int,
        holder: AccountViewHolder,
        organization: String?,
        accountHost: String?
    ) {
        when {
            UrlTools.welnoRenServerType(accounts[position].url) != UrlTools.WelnoRenServerTypeEnum.OnPremise -> {
                // In-house accounts without user name or organization show placeholder texts
                if (UrlTools.welnoRenServerType(accounts[position].url) == UrlTools.WelnoRenServerTypeEnum.InHouse
                    && (accounts[position].username.isNullOrEmpty()
                            || accounts[position].organization.isNullOrEmpty())
                ) {
                    val accountNotFound =
                        holder.itemView.context.getString(R.string.ids_account_text)
                    val accountHostNotFound =
                        holder.itemView.context.getString(R.string.ids_account_host)
                    setAccountData(holder, accountNotFound, accountHostNotFound)
                } else {
                    // Both values must be non-null here, because !! throws on null and only the
                    // in-house type is guarded above.
                    setAccountData(
                        holder,
                        accounts[position].username!!,
                        accounts[position].organization!!
                    )
                }
            }
            else -> setAccountData(
                holder,
                accounts[position].username!!,
                "$organization ($accountHost)"
            )
        }
    }

    private fun setInformationDialogListener(holder: AccountViewHolder, position: Int) {
        // The listener is set on every row, but an INVISIBLE icon gets no taps, so only IDS rows
        // can open the dialog.
        holder.informationImage.visibility =
            if (accounts[position].isIdsAccount) View.VISIBLE else View.INVISIBLE
        holder.informationImage.setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialog)
            builder.setTitle(R.string.information_text)
            builder.setMessage(R.string.information_editing_ids)
            builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
        }
    }

    private fun setAccountData(
        holder: AccountViewHolder,
        accountUserName: String,
        accountHost: String
    ) {
        holder.accountName.text = accountUserName
        holder.accountHost.text = accountHost
    }
}
