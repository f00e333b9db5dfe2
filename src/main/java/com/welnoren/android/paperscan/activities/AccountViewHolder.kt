/*
 * Holds the three views of one account_item row, looked up once per inflated row so
 * AccountsAdapter can rewrite them cheaply on each rebind.
 */
package com.welnoren.android.paperscan.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welnoren.android.paperscan.R

class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    internal var accountName: TextView = itemView.findViewById(R.id.item_username)
    internal var accountHost: TextView = itemView.findViewById(R.id.item_host)
    internal var informationImage: ImageView = itemView.findViewById(R.id.information)
}
