/*
 * Shows the stored accounts as a swipeable list. Tapping a row opens the login screen for that
 * account, swiping it either way deletes it, and a snackbar offers to undo the delete. Each load
 * reads PaperScanApplication.accountsList on the background scope and passes it through
 * AccountsSorter.sort into the accounts field. The list is then rebuilt on the main thread by
 * setupRecyclerView, which also switches to the empty-state views when nothing is shown. A swipe
 * stores the account in recentlyDeletedAccount before removing it, so the undo action can add that
 * same object back.
 */
package com.welnoren.android.paperscan.activities

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.accounts.model.AccountDataEncryptor
import com.welnoren.android.paperscan.accounts.model.AccountsSorter
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ActivityWelnoRenAccounts : AppCompatActivity() {

    /**
     * SupervisorJob keeps one failing launch from cancelling the others. Work runs on
     * Dispatchers.Default one launch at a time, in launch order (a delete before its undo), and
     * must switch to the main thread before it touches views.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    private lateinit var accountsRecyclerView: RecyclerView
    private lateinit var addButton: FloatingActionButton
    /**
     * Built once in onCreate and reused for every delete; showUndoSnackbar sets its background and
     * action again each time it is shown.
     */
    private lateinit var undoSnackbar: Snackbar
    private lateinit var accountsAdapter: AccountsAdapter
    /**
     * The account from the latest swipe, kept so the undo action can add the same object back; a
     * second swipe before undo replaces it, so only the last delete can be undone.
     */
    internal var recentlyDeletedAccount: Account? = null
    /**
     * The list the adapter was last given, which onSwiped indexes by adapter position; each load
     * replaces it with a new list instead of changing it in place.
     */
    internal var accounts: MutableList<Account> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_accounts)
        setUpActionBar()
        // addButton must be found before setUndoSnackbar runs, because the snackbar is made from
        // this view.
        addButton = findViewById(R.id.action_add_account)
        addButton.setOnClickListener {
            // Leaving for the QR guide first dismisses any undo snackbar, which ends the chance to
            // undo the last delete.
            if (undoSnackbar.isShown)
                undoSnackbar.dismiss()
            val intent = Intent(this, ActivityQrCodeGuide::class.java)
            startActivity(intent)
        }
        accountsRecyclerView = findViewById(R.id.accounts_recycler_view)
        // undoSnackbar is lateinit and read by the touch and click handlers, so it has to be built
        // here rather than on the first delete.
        setUndoSnackbar()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list reflects the stored accounts after returning from
        // another screen; only the view setup is sent to the main thread.
        coroutineScope.launch {
            accounts = AccountsSorter.sort(PaperScanApplication.accountsList.accounts()).toMutableList()
            launch(Dispatchers.Main) {
                setupRecyclerView(accounts)
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        if (event.action == MotionEvent.ACTION_DOWN) {
            if (undoSnackbar.isShown) {
                val rect = intArrayOf(0, 0)
                // After this, x and y are the touch point relative to the snackbar's top-left
                // corner in the window; a touch outside the snackbar's size dismisses it.
                undoSnackbar.view.getLocationInWindow(rect)
                val x = (event.rawX - rect[0]).toInt()
                val y = (event.rawY - rect[1]).toInt()
                if (x !in 0..undoSnackbar.view.width || y !in 0..undoSnackbar.view.height)
                    undoSnackbar.dismiss()
            }
        }

        // The touch is passed on in every case, so the tap that dismisses the snackbar also
        // reaches the view under it.
        return super.dispatchTouchEvent(event)
    }

    /**
     * Drag flags are 0 and swipe flags are LEFT or RIGHT, so rows can only be swiped, in either
     * direction.
     */
    private val itemTouchHelperCallback = object :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ) = TODO("Not yet implemented")

        // The position indexes the accounts field, so that field must hold the list the adapter
        // shows; the account is saved before the delete so that undo can restore it.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            recentlyDeletedAccount = accounts[viewHolder.adapterPosition]
            deleteAccount(recentlyDeletedAccount!!)
            showUndoSnackbar()
        }

        override fun onChildDraw(
            canvas: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // Only swipes are drawn: the red background and the icon are painted behind the row,
            // and then super moves the row itself by dX.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                val itemView = viewHolder.itemView
                val backgroundPaint = Paint()
                backgroundPaint.setARGB(255, 187, 57, 55)

                val deleteIcon: Drawable? = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_action_delete
                )
                deleteIcon!!.setTint(Color.WHITE)
                val intrinsicWidth = deleteIcon.intrinsicWidth
                val intrinsicHeight = deleteIcon.intrinsicHeight

                // set padding to calculate icon boundaries
                val padding = (itemView.height - intrinsicHeight) / 2
                // Swipe left. With a 120 px row and a 48 px icon, padding is 36, so the icon spans
                // right−84 to right−36 and top+36 to top+84, and the red fills from right+dX
                // (right−200 at dX −200) to right.
                if (dX < 0) {
                    val deleteIconTop = itemView.top + (itemView.height - intrinsicHeight) / 2
                    val deleteIconBottom = deleteIconTop + intrinsicHeight

                    deleteIcon.setBounds(
                        itemView.right - padding - intrinsicWidth,
                        deleteIconTop,
                        itemView.right - padding,
                        deleteIconBottom
                    )
                    canvas.drawRect(
                        itemView.right + dX,
                        itemView.top.toFloat(),
                        itemView.right.toFloat(),
                        itemView.bottom.toFloat(),
                        backgroundPaint
                    )
                    deleteIcon.draw(canvas)
                } else if (dX > 0) {
                    val itemHeight = itemView.bottom - itemView.top

                    deleteIcon.bounds = Rect(
                        viewHolder.itemView.left + padding,
                        viewHolder.itemView.top + (itemHeight / 2 - intrinsicHeight / 2),
                        viewHolder.itemView.left + padding + deleteIcon.intrinsicWidth,
                        viewHolder.itemView.top + (itemHeight / 2 - intrinsicHeight / 2) + deleteIcon.intrinsicHeight
                    )
                    canvas.drawRect(
                        itemView.left.toFloat(),
                        itemView.top.toFloat(),
                        itemView.left + dX,
                        itemView.bottom.toFloat(),
                        backgroundPaint
                    )
                    deleteIcon.draw(canvas)
                }

                super.onChildDraw(
                    canvas,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            }
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until something dismisses it; the text size and
     * action padding are set once here on the snackbar's own child views.
     */
    private fun setUndoSnackbar() {
        undoSnackbar = Snackbar.make(
            addButton,
            getString(R.string.deleted_account),
            Snackbar.LENGTH_INDEFINITE
        )
        undoSnackbar.view.findViewById<TextView>(R.id.snackbar_text).textSize = 16f
        undoSnackbar.view.findViewById<Button>(R.id.snackbar_action)
            .setPadding(0, 0, 0, 0)
    }

    /**
     * The action reads recentlyDeletedAccount only when tapped, so after two quick swipes it
     * restores the second account.
     */
    private fun showUndoSnackbar() {
        undoSnackbar.view.background =
            ContextCompat.getDrawable(applicationContext, R.drawable.container_snackbar)
        undoSnackbar.setAction(resources.getString(R.string.undo_text)) { undoDelete() }
            .setActionTextColor(ContextCompat.getColor(this, R.color.undo_delete))
            .show()
    }

    private fun undoDelete() {
        addRecentlyDeletedAccount()
        // Redraws right away from the current field, before the background add finishes; the
        // coroutine redraws again once the account is back in the stored list.
        setupRecyclerView(accounts)
    }

    private fun deleteAccount(account: Account) {
        // Removal, re-read and redraw run in one launch on the single-slot scope, so an undo
        // launched afterwards waits until this delete has finished.
        coroutineScope.launch {
            PaperScanApplication.accountsList.removeAccount(account)
            accounts = AccountsSorter.sort(PaperScanApplication.accountsList.accounts()).toMutableList()
            runOnUiThread {
                setupRecyclerView(accounts)
            }
        }
    }

    /**
     * recentlyDeletedAccount must be non-null here. The add takes it as it is now; it is cleared
     * after the add and the reload only if no later swipe has replaced it.
     */
    private fun addRecentlyDeletedAccount() {
        val account = recentlyDeletedAccount!!
        coroutineScope.launch {
            PaperScanApplication.accountsList.addAccount(account)
            accounts = AccountsSorter.sort(PaperScanApplication.accountsList.accounts()).toMutableList()
            runOnUiThread {
                setupRecyclerView(accounts)
                if (recentlyDeletedAccount === account) recentlyDeletedAccount = null
            }
        }
    }

    private fun startLoginActivity(account: Account) {
        val intent = Intent(this, ActivityWelnoRenLogin::class.java)
        intent.putExtra("url", account.url)
        intent.putExtra("username", account.username)
        intent.putExtra("organization", account.organization)
        // The password is passed encrypted by AccountDataEncryptor.encrypt, and a null password
        // stays null; isUpdateState is always true from this screen.
        intent.putExtra("password", account.password?.let { AccountDataEncryptor.encrypt(it) })
        intent.putExtra("isUpdateState", true)
        startActivityForResult(intent, 0)
    }

    private fun setUpActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.accounts_toolbar))
        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = resources.getString(R.string.accounts_text)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the Up button is handled here; every other item falls through to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                if (undoSnackbar.isShown)
                    undoSnackbar.dismiss()
                // When the screen was opened in quick upload state, Up opens
                // ActivityWelnoRenQuickUpload with "BackPressed" and finishes this screen instead
                // of going back.
                if (intent.getBooleanExtra("isQuickUploadState", false)) {
                    val intent = Intent(this, ActivityWelnoRenQuickUpload::class.java)
                    intent.putExtra("BackPressed", true)
                    startActivity(intent)
                    finish()
                    return true
                }

                // Outside quick upload state, Up behaves like Back.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupEmptyState() {
        val adapter = findViewById<RecyclerView>(R.id.accounts_recycler_view)?.adapter
        // A missing recycler view or adapter gives a null count and is treated as empty, the same
        // as zero items.
        if (adapter?.itemCount == 0 || adapter?.itemCount == null) {
            setEmptyViewVisibility(View.VISIBLE)
        } else {
            setEmptyViewVisibility(View.GONE)
        }
    }

    private fun setEmptyViewVisibility(emptyStateVisibility: Int) {
        // The list and the empty-state views always get opposite visibility: VISIBLE shows the
        // paper, arrow and message and hides the list, while GONE does the reverse.
        findViewById<RecyclerView>(R.id.accounts_recycler_view).visibility =
            if (emptyStateVisibility == View.VISIBLE) View.GONE
            else View.VISIBLE
        findViewById<ImageView>(R.id.paper).visibility = emptyStateVisibility
        findViewById<ImageView>(R.id.arrow).visibility = emptyStateVisibility
        findViewById<TextView>(R.id.no_accounts_message).visibility = emptyStateVisibility
    }

    /** One helper for the list: attaching it again to the same list does nothing. */
    private val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)

    /**
     * Each call builds a new layout manager and adapter, so it must run on the main thread.
     * Tapping an item opens the login screen for that account.
     */
    internal fun setupRecyclerView(accounts: List<Account>) {
        accountsRecyclerView.layoutManager = LinearLayoutManager(this)
        itemTouchHelper.attachToRecyclerView(accountsRecyclerView)
        accountsAdapter = AccountsAdapter(this, accounts, ::startLoginActivity)
        accountsRecyclerView.adapter = accountsAdapter
        // Runs after the new adapter is set, so the empty check counts the new items.
        setupEmptyState()
    }
}
