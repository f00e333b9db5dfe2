/*
 * Lets the user pick a WelnoRen account for a quick upload, then sends them to the next screen
 * based on that account's baskets. Each resume loads and sorts the stored accounts on a background
 * coroutine. With no accounts the screen finishes; with exactly one, its baskets are fetched at
 * once unless the intent is flagged BackPressed. The basket request has one cancellation handle,
 * which the pause, back, close and error paths all use. Its callback either forwards to the upload
 * screen or the basket picker and finishes this screen, or shows an error dialog.
 */
package com.welnoren.android.paperscan.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.accounts.model.AccountsSorter
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.http.Basket
import com.welnoren.android.paperscan.http.WelnoRenConnection
import com.welnoren.android.paperscan.utils.ErrorLogger
import com.welnoren.android.paperscan.utils.LoginErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ActivityWelnoRenQuickUpload: AppCompatActivity() {

    /**
     * Handle of the latest basket request. Each loadBaskets call replaces it; it is cancelled on
     * pause, back, the close button and after every alert.
     */
    private var cancellationToken: WelnoRenConnection.Cancellable? = null
    /**
     * Each showProgressDialog call recreates this, so dismiss only reaches the most recent dialog.
     */
    private var progressDialog: Dialog? = null
    private var accountsAdapter: QuickUploadAdapter? = null

    private lateinit var accountsRecyclerView: RecyclerView
    private lateinit var baskets: MutableList<Basket>

    /**
     * Runs on the Default dispatcher, so UI work started from here must go through runOnUiThread.
     * The supervisor job keeps one failed launch from cancelling later ones.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var accounts = mutableListOf<Account>()
    /**
     * Once this becomes false it never returns to true for this instance, so later resumes do not
     * auto-load again.
     */
    var shouldLoadBaskets: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_upload)

        setUpActionBar()

        accountsRecyclerView = findViewById(R.id.accounts_recycler_view)
    }

    override fun onResume() {
        super.onResume()

        coroutineScope.launch {
            accounts = AccountsSorter.sort(PaperScanApplication.accountsList.accounts()).toMutableList()

            // An intent flagged BackPressed stops a single account from auto-loading and leaves
            // the list on screen.
            if (intent.getBooleanExtra("BackPressed", false)) {
                shouldLoadBaskets = false
            }

            // With two or more accounts nothing loads automatically. The list below is still built
            // even after finish() or a started load.
            when (accounts.size) {
                0 -> finish()
                1 -> {
                    if (shouldLoadBaskets)
                        loadBaskets(accounts[0])
                }
            }
            runOnUiThread {
                setupRecyclerView(accounts)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the basket request while the screen is not in front.
        cancellationToken?.cancel()
    }

    private fun setUpActionBar(){
        val toolbar = findViewById<Toolbar>(R.id.quick_upload_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.welnoren_quick_upload)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_baseline_close)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                progressDialog?.dismiss()
                cancellationToken?.cancel()
                onBackPressed()
            }
            R.id.edit_action -> startAccountsActivity()
        }
        // The result of super is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_quick_upload, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        cancellationToken?.cancel()
    }

    internal fun loadBaskets(account: Account) {
        // onResume calls this from its Default-dispatcher coroutine, so the dialog is created on
        // the UI thread.
        runOnUiThread {
            showProgressDialog()
        }
        cancellationToken = WelnoRenConnection(account).getBaskets(){ list, err ->
            progressDialog?.dismiss()
            if (list != null) {
                // baskets is assigned only here, and only when the list is non-null.
                baskets = list as MutableList<Basket>
                // Exactly one basket skips the picker and goes straight to upload with that
                // basket's id. Any other count, including an empty list, opens the picker with the
                // whole list. Either way this screen finishes.
                if (this.baskets.size == 1) {
                    startUploadActivity(account, list[0].basketId)
                    finish()
                } else {
                    startBasketActivity(account, list as ArrayList<Basket>)
                    finish()
                }
            }
            else {
                // A null list with no error means the account has no baskets. Other errors show
                // their message, unless the request was cancelled.
                val message = err?.getError(this)
                when {
                    err == null -> showAlertDialog(R.string.no_trays_error)
                    err.errorType == LoginErrorType.VERSION_ERROR -> {
                        showAlertDialog(R.string.welnoren_unsupported_version_error)
                    }
                    err.errorType == LoginErrorType.CONNECTION_ERROR -> {
                        showAlertDialog(R.string.cannot_connect)
                    }
                    // In this generic case the dialog text is the error's own message, while the
                    // title stays the error string.
                    message != "Cancelled" -> showAlertDialog(R.string.error, message!!)
                }
            }
        }
    }

    private fun showProgressDialog() {
        progressDialog = Dialog(this, R.style.FullHeightDialog)

        progressDialog?.setContentView(R.layout.dialog_progress)
        val textView: TextView? = progressDialog?.findViewById(R.id.textual_progress_indicator)
        textView?.setText(R.string.authenticating)
        // The user cannot cancel it, so only the request callback or the close button dismisses
        // it.
        progressDialog?.setCancelable(false)

        // If showing fails, the error is logged and the screen carries on.
        try {
            progressDialog?.show()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    private fun startUploadActivity(account: Account, basketId: String) {
        val intent = Intent(this, ActivityWelnoRenUpload::class.java)

        intent.putExtra("Account", account)
        intent.putExtra("BasketId", basketId)

        // the documents grid that started this screen gets the upload's result
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
    }

    private fun startAccountsActivity() {
        val intent = Intent(this, ActivityWelnoRenAccounts::class.java)
        // Marks the accounts screen as opened from quick upload.
        intent.putExtra("isQuickUploadState", true)
        startActivity(intent)
    }

    private fun startBasketActivity(account: Account, baskets: ArrayList<Basket>) {
        val intent = Intent(this, ActivityWelnoRenBasket::class.java)

        intent.putExtra("Account", account)
        intent.putExtra("Basket", baskets)

        // As with the upload screen, the result goes to whatever started this screen.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
    }

    /**
     * The message defaults to the text of messageId; the generic error case passes its own text
     * instead. Every alert also cancels the pending request.
     */
    private fun showAlertDialog(messageId: Int, message: CharSequence = getText(messageId)) {
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(R.string.ok){di, _ -> di.dismiss()}
            .show()
        cancellationToken?.cancel()
    }

    internal fun setupRecyclerView(accounts:List<Account>) {
        accountsRecyclerView.layoutManager = LinearLayoutManager(this)

        // Each resume builds a new layout manager and adapter. loadBaskets is passed as a function
        // reference for the adapter to call with an account.
        accountsAdapter = QuickUploadAdapter(this, accounts, ::loadBaskets)
        accountsRecyclerView.adapter = accountsAdapter
    }
}
