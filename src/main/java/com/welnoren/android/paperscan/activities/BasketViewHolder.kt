/*
 * Holds the views of one basket row in a RecyclerView list and looks each of them up once, when
 * the holder is created.
 */
package com.welnoren.android.paperscan.activities

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welnoren.android.paperscan.R

class BasketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    internal var layout: RelativeLayout = itemView.findViewById(R.id.document_tray_item_layout)
    internal var basketName: TextView = itemView.findViewById(R.id.basket_name)
    internal var icon: ImageView = itemView.findViewById(R.id.document_tray_icon)
}
