/*
 * Shows the baskets handed over in the launching Intent, sorted by name, and sends the chosen
 * basket on to the upload screen. The account and basket list are read from the extras in
 * onResume, so the list and its adapter are rebuilt each time the screen returns to the
 * foreground. BasketsAdapter receives this activity as its context.
 */
package com.welnoren.android.paperscan.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.http.Basket

class ActivityWelnoRenBasket : AppCompatActivity() {

    private lateinit var basketsRecyclerView: RecyclerView
    private var basketsAdapter : BasketsAdapter? = null
    private var account : Account? = null
    private var basketsSorted : MutableList<Basket>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welnoren_basket)
        setActionBar()
        basketsRecyclerView = findViewById(R.id.baskets_recycler_view)
    }

    override fun onResume() {
        super.onResume()
        // Both extras are required, because a missing "Account" or "Basket" extra makes the cast
        // fail and the activity crash.
        account = intent.getSerializableExtra("Account") as Account
        val baskets = intent.getSerializableExtra("Basket") as ArrayList<Basket>
        // Sorting ignores case, so "archive" comes before "Billing".
        basketsSorted = baskets.sortedBy{ it.basketName.lowercase() } as MutableList<Basket>
        setupRecyclerView(basketsSorted!!)
    }

    private fun setupRecyclerView(baskets : List<Any>){
        basketsRecyclerView.layoutManager = LinearLayoutManager(this)
        basketsAdapter = BasketsAdapter(this, baskets)
        basketsRecyclerView.adapter = basketsAdapter
    }

    /**
     * Passes the account and basket id to the upload screen. FLAG_ACTIVITY_FORWARD_RESULT hands
     * this screen's result target to that screen, so its result reaches the original caller.
     * finish() removes this screen from the back stack.
     */
    fun startUploadActivity(basketId: String){
        val intent = Intent(this, ActivityWelnoRenUpload::class.java)
        intent.putExtra("Account", account)
        intent.putExtra("BasketId", basketId)
        setResult(R.id.action_document_upload)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up goes to the quick-upload screen with BackPressed set, instead of only
                // finishing.
                val intent = Intent(this, ActivityWelnoRenQuickUpload::class.java)
                intent.putExtra("BackPressed", true)
                startActivity(intent)
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun setActionBar(){
        setSupportActionBar(findViewById(R.id.baskets_toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.welnoren_basket_selection)
    }
}
