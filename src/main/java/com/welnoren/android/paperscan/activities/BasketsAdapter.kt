/*
 * Shows each basket as a row in a RecyclerView list, with its name and a tray icon looked up by
 * drawable name. onCreateViewHolder inflates the basket_item layout, and onBindViewHolder fills
 * the row and wires its click to the hosting activity's startUploadActivity with that basket's id.
 * Names longer than the limit are cut before they are shown.
 */
package com.welnoren.android.paperscan.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.http.Basket

/**
 * The context must be an ActivityWelnoRenBasket, or the cast below throws. Each item in baskets is
 * cast to Basket when bound.
 */
class BasketsAdapter internal constructor(private var context: Context, private val baskets: List<*>) : RecyclerView.Adapter<BasketViewHolder>() {

    /**
     * A click on any row is forwarded to this activity.
     */
    var activity: ActivityWelnoRenBasket = context as ActivityWelnoRenBasket

    override fun getItemCount(): Int {
        return baskets.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasketViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.basket_item, parent, false)
        return BasketViewHolder(view)
    }

    override fun onBindViewHolder(holder: BasketViewHolder, position: Int) {
        val currentBasket = baskets[position] as Basket
        holder.basketName.text = currentBasket.basketName
        holder.basketName.setTextColor(ContextCompat.getColor(context, android.R.color.black))
        holder.basketName.alpha = BASKET_NAME_ALPHA
        holder.layout.setBackgroundResource(R.drawable.account_item_selector)

        // getIdentifier returns 0 when no drawable in this package matches trayImageName.
        val iconId = context.resources.getIdentifier(currentBasket.trayImageName, DRAWABLE, context.packageName)
        // Long basket names are shortened and marked with an ellipsis
        val basketName: String = currentBasket.basketName.substring(0, currentBasket.basketName.length.coerceAtMost(MAX_NAME_LENGTH))
        // A 40-character name shows its first 35 characters plus "...", 38 in all, while a
        // 35-character name is shown unchanged.
        val shownBasketName: String = if (currentBasket.basketName.length > MAX_NAME_LENGTH) basketName + "..." else currentBasket.basketName
        setBasketData(holder, shownBasketName, iconId)

        // The listener captures this bind's basket, so a recycled holder gets a new listener that
        // points at its new basket.
        holder.itemView.setOnClickListener {
            activity.startUploadActivity(currentBasket.basketId)
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Replaces the name set earlier in onBindViewHolder with the possibly shortened one, and sets
     * the icon.
     */
    private fun setBasketData(holder: BasketViewHolder, basketName: String, iconId: Int) {
        holder.basketName.text = basketName
        holder.icon.setImageResource(iconId)
    }

    companion object {
        private const val MAX_NAME_LENGTH = 35
        private const val BASKET_NAME_ALPHA = 0.87f
        private const val DRAWABLE = "drawable"
    }
}
