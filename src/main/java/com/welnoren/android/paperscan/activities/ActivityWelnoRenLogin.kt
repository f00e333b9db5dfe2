/*
 * Runs the login screen for adding or updating a server account, with fields for server host,
 * username, password and organization plus an SSL switch. Every field edit goes through one text
 * watcher, which clears error marks and enables the save menu item only when all fields are filled
 * and none is marked; in update mode, host, username or organization must also differ from the
 * launch extras. Saving builds an Account with the encrypted password and hands it, with any old
 * account, to ConnectorHelper. The returned cancellation token is cancelled on pause, back and
 * home. The completion handler either finishes with a result code or marks the fields it blames.
 */
package com.welnoren.android.paperscan.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.accounts.model.AccountDataEncryptor
import com.welnoren.android.paperscan.accounts.model.ConnectorHelper
import com.welnoren.android.paperscan.http.WelnoRenConnection
import com.welnoren.android.paperscan.utils.ErrorLogger
import com.welnoren.android.paperscan.utils.LoginErrorType
import com.welnoren.android.paperscan.utils.UrlTools
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ActivityWelnoRenLogin : AppCompatActivity() {

    /**
     * Password length seen at the previous watcher call; a password error mark survives an edit
     * only while the length still equals this.
     */
    private var lastPasswordLength: Int = 0
    /**
     * Starts true on recreation and is set by the first prefill, so onResume fills the fields from
     * the extras at most once per instance.
     */
    private var fieldsPrefilled = false
    /**
     * Account being replaced, built from the extras in update mode; stays null for a new account
     * and is passed to performLoginAndSave.
     */
    private var oldAccount: Account? = null
    /**
     * Handle of the pending login request; cancel is called on it when leaving the screen or after
     * an error dialog.
     */
    private var cancellationToken: WelnoRenConnection.Cancellable? = null
    /**
     * First item of the options menu; null until onCreateOptionsMenu runs, so the watcher may fire
     * earlier without effect.
     */
    private var buttonLogin: MenuItem? = null
    private lateinit var newAccount: Account

    private var progressDialog: Dialog? = null

    private lateinit var useSSL: SwitchCompat

    private lateinit var loginLayout: LinearLayout
    private lateinit var layoutUrl: TextInputLayout
    private lateinit var layoutUsername: TextInputLayout
    private lateinit var layoutPassword: TextInputLayout
    private lateinit var layoutOrganization: TextInputLayout

    private lateinit var editUrl: TextInputEditText
    private lateinit var editUsername: EditText
    private lateinit var editPassword: EditText
    private lateinit var editOrganization: EditText

    /**
     * One watcher serves all four fields, so it cannot tell them apart directly and passes the
     * text's hash code on to checkFieldsError.
     */
    private val watcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            checkFieldsError(s.hashCode())

            // In update mode the button also needs a changed host, username or organization; a
            // changed password alone does not enable it.
            buttonLogin?.isEnabled = if (intent.getBooleanExtra("isUpdateState", false))
                areAllFieldsValid() && isAccountDataUpdated()
            else
                areAllFieldsValid()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen gets the user's edits back from its saved state, not the extras.
        fieldsPrefilled = savedInstanceState != null
        setContentView(R.layout.activity_welnoren_login)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_layout))

        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.activity_login)
        }

        setLoginPageFields()

        // Passing the URL text's hash code takes the URL branch of checkFieldsError, which clears
        // every field's error; enablement here depends only on areAllFieldsValid.
        useSSL.setOnClickListener { _ ->
            if (buttonLogin != null) {
                checkFieldsError(editUrl.text?.hashCode() ?: 0)
                layoutUrl.isErrorEnabled = false
                buttonLogin?.isEnabled = areAllFieldsValid()
            }
        }

        // Password fields can fall back to a monospace face; setting the default typeface before
        // the masking transformation keeps the hint and dots in the normal font.
        editPassword.typeface = Typeface.DEFAULT
        editPassword.transformationMethod = PasswordTransformationMethod()

        // Keeps the keyboard closed when the screen opens, so the prefilled form is visible first.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }


    private fun setLoginPageFields() {

        loginLayout = findViewById(R.id.controls_container)

        layoutUrl = findViewById(R.id.url_layout)
        layoutUrl.hint = resources.getString(R.string.activity_welnoren_login_url)
        editUrl = findViewById(R.id.url_editor)
        editUrl.addTextChangedListener(watcher)
        removeEmptyErrorMessageSpace(layoutUrl)

        layoutUsername = findViewById(R.id.username_layout)
        layoutUsername.hint = resources.getString(R.string.activity_welnoren_login_username)
        editUsername = findViewById(R.id.username_editor)
        editUsername.addTextChangedListener(watcher)
        removeEmptyErrorMessageSpace(layoutUsername)

        layoutPassword = findViewById(R.id.password_layout)
        layoutPassword.hint = resources.getString(R.string.activity_welnoren_login_password)
        editPassword = findViewById(R.id.password_editor)
        editPassword.addTextChangedListener(watcher)
        removeEmptyErrorMessageSpace(layoutPassword)

        layoutOrganization = findViewById(R.id.organization_layout)
        layoutOrganization.hint = resources.getString(R.string.activity_welnoren_login_org)
        editOrganization = findViewById(R.id.organization_editor)
        editOrganization.addTextChangedListener(watcher)
        removeEmptyErrorMessageSpace(layoutOrganization)

        useSSL = findViewById(R.id.ssl_switch)
    }

    /**
     * Error marks are set as a single space, so the layout enters its error state without text;
     * hiding the second child, when exactly two exist, removes the blank line it would take.
     */
    private fun removeEmptyErrorMessageSpace(layout: TextInputLayout) {
        if (layout.childCount == 2) {
            val error = layout.getChildAt(1)
            error.visibility = View.GONE
        }
    }

    override fun onResume() {

        super.onResume()
        // Only launches that carry url, username and organization are prefilled; otherwise the
        // form stays empty and oldAccount stays null.
        if (!(intent?.getStringExtra("url").isNullOrEmpty()
                    || intent?.getStringExtra("username").isNullOrEmpty()
                    || intent?.getStringExtra("organization").isNullOrEmpty())) {

            if (intent?.getBooleanExtra("isUpdateState", false) == true)
                // Without a non-empty password extra, update mode leaves oldAccount null.
                if (!intent?.getStringExtra("password").isNullOrEmpty())
                    oldAccount = Account(intent?.getStringExtra("url")!!
                            , intent?.getStringExtra("organization")!!
                            , intent?.getStringExtra("username")!!
                            , intent?.getStringExtra("password")!!
                            ,null
                            ,null)

            // The fields are filled once; a later resume keeps what the user has typed since.
            if (fieldsPrefilled) return
            fieldsPrefilled = true
            // The scheme is not shown in the URL field; an extra starting with "https" turns the
            // SSL switch on, and UrlTools.host strips the address down to the host.
            useSSL.isChecked = intent?.getStringExtra("url")?.startsWith("https")!!
            editUrl.setText(UrlTools.host(intent?.getStringExtra("url")!!))
            editUsername.setText(intent?.getStringExtra("username"))
            editOrganization.setText(intent?.getStringExtra("organization"))
            // The password is never prefilled, so in update mode the user must retype it before
            // the save button can enable.
            editPassword.setText("")
        }
    }

    override fun onPause() {
        super.onPause()

        // Dismissing here avoids a dialog left attached to a screen that is going away, and the
        // request is cancelled with it.
        progressDialog?.dismiss()
        cancellationToken?.cancel()
    }

    /**
     * Decides which field changed by comparing hash codes. URL: clears the URL mark and then the
     * other three. Password: the mark stays only if it was set and the length is unchanged; for
     * example, with lastPasswordLength 6 and a seventh character typed, 7 differs from 6, the mark
     * clears, 7 is stored and the other marks clear too. If the mark stays, the method returns and
     * leaves the others as they are.
     */
    private fun checkFieldsError(editViewHashCode: Int?) {

        if (editViewHashCode != (editUrl.text?.hashCode() ?: 0)) {
            if (editViewHashCode == editPassword.text.hashCode()) {
                layoutPassword.apply {
                    isErrorEnabled = isErrorEnabled && editPassword.text.toString().length == lastPasswordLength
                    lastPasswordLength = editPassword.text.toString().length

                    if (isErrorEnabled)
                        return
                }
            }
        } else {
            layoutUrl.isErrorEnabled = false
        }

        layoutOrganization.isErrorEnabled = false
        layoutUsername.isErrorEnabled = false
        layoutPassword.isErrorEnabled = false
    }

    /**
     * False while any layout is marked or any field is empty, so a field marked by a failed login
     * keeps saving disabled until an edit clears the mark.
     */
    private fun areAllFieldsValid() : Boolean {

        return (!layoutUrl.isErrorEnabled && !layoutUsername.isErrorEnabled && !layoutOrganization.isErrorEnabled
                && !layoutPassword.isErrorEnabled && areLoginFieldsFilled())
    }

    /**
     * Requires the url, username and organization extras, because they are unwrapped with !!; the
     * password is not compared.
     */
    private fun isAccountDataUpdated() : Boolean {

        return !(UrlTools.host(this.intent?.getStringExtra("url")!!) == editUrl.text.toString()
                && this.intent?.getStringExtra("username")!! == editUsername.text.toString()
                && this.intent?.getStringExtra("organization")!! == editOrganization.text.toString())
    }

    private fun showProgressDialog()
    {
        progressDialog = Dialog(this, R.style.FullHeightDialog).apply {
            setContentView(R.layout.dialog_progress)
            findViewById<TextView>(R.id.textual_progress_indicator).setText(R.string.authenticating)
        }

        // The dialog cannot be dismissed by the user; only the completion handler, pause or home
        // removes it.
        progressDialog?.setCancelable(false)
        // A failed show is logged instead of thrown, so the login request still goes ahead.
        try {
            progressDialog?.show()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_welnoren_login, menu)

        buttonLogin = menu.getItem(0)
        buttonLogin?.isEnabled = if (intent.getBooleanExtra("isUpdateState", false))
            areAllFieldsValid() && isAccountDataUpdated()
        else
            areAllFieldsValid()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {

        android.R.id.home -> {
            progressDialog?.dismiss()
            cancellationToken?.cancel()

            val data = Intent()
            // The home button returns a menu id as result code, with an empty intent, rather than
            // RESULT_CANCELED.
            setResult(R.id.action_login_back_pressed, data)
            finish()
            true
        }

        R.id.action_save -> {

            // Rebuilds the full server address from the bare host and the SSL switch; the password
            // is encrypted before it goes into the Account.
            val url = UrlTools.welnoRenServerFullWebAddress(editUrl.text.toString(), useSSL.isChecked, false)
            val username = editUsername.text.toString()
            val organization = editOrganization.text.toString()
            val password = editPassword.text.toString()
            newAccount = Account(url, organization, username, AccountDataEncryptor.encrypt(password),null,null)
            hideKeyboard()
            showProgressDialog()

            // The completion handler receives null on success or the Throwable that ended the
            // login.
            cancellationToken = ConnectorHelper.performLoginAndSave(newAccount, oldAccount) { e -> loginCompletionHandler(e) }
            true
        }

        else -> super.onOptionsItemSelected(item)
    }


    private fun setSnackbarMessage(message: String) {

        // init text view
        val text = TextView(this).apply {
            setText(message)
            setPadding(10, 10, 10, 10)
            gravity = Gravity.CENTER
            textSize = 18f
        }

        // init snackbar
        val snackBar = Snackbar.make(loginLayout, "", Snackbar.LENGTH_LONG).apply {
            val snackView = view
            setText(message)

            snackView.findViewById<TextView>(R.id.snackbar_text).apply {
                gravity = Gravity.CENTER
                maxLines = 2
                setTextColor(ContextCompat.getColor(this@ActivityWelnoRenLogin, R.color.error))
            }

            snackView.setBackgroundColor(ContextCompat.getColor(this@ActivityWelnoRenLogin, R.color.white))
            setActionTextColor(ContextCompat.getColor(this@ActivityWelnoRenLogin, R.color.corporate_red))
        }

        hideKeyboard()
        // show snackbar
        snackBar.show()
    }


    private fun areLoginFieldsFilled() : Boolean {
        return (editUrl.text.toString().isNotEmpty()
                && editOrganization.text.toString().isNotEmpty()
                && editUsername.text.toString().isNotEmpty()
                && editPassword.text.toString().isNotEmpty())
    }


    /**
     * Public entry point for the login result; it switches to the UI thread itself where it
     * touches the menu item or the fields.
     */
    fun loginCompletionHandler(e: Throwable?) {

        if (progressDialog?.isShowing == true)
        {
            progressDialog?.dismiss()
        }

        if (e != null) {

            runOnUiThread {
                // Saving stays disabled after any failure until a field edit runs the watcher
                // again.
                buttonLogin?.isEnabled = false
            }

            if (e is WelnoRenConnection.HttpException) {

                // A cancelled request reports "Cancelled" as its error text and closes the screen
                // with RESULT_CANCELED instead of showing an error.
                if (e.getError(this) == "Cancelled") {
                    setResult(RESULT_CANCELED)
                    finish()
                }
                else {
                    setProperErrorMessage(e.getError(this), e.errorType)
                }
            } else if (e is ConnectorHelper.AccountDuplicationException) {
                setProperErrorMessage(e.getError(this), LoginErrorType.DUPLICATED_ACCOUNT)
            } else {
                // A null message shows nothing. A non-null one goes in with a null type and is
                // shown as it is.
                e.message?.let { setProperErrorMessage(it, null) }
            }
        } else {
            val data = Intent()
            // Success returns another menu id as result code, which the caller uses to recognise a
            // newly saved account.
            setResult(R.id.action_added_account, data)
            finish()
        }
    }

    /**
     * Maps an error type to UI feedback; the message text is used only in the else branch, so
     * typed errors show fixed resources or field marks.
     */
    private fun setProperErrorMessage(errorMessage: String?, errorType: LoginErrorType?) {

        // Update UI
        runOnUiThread {
            when (errorType) {
                LoginErrorType.CONNECTION_ERROR -> {
                    showDialogErrorMessage(R.string.connect_failure)
                    // Marks only the URL field, since a connection failure points at the server
                    // address.
                    layoutUrl.error = " "
                    removeEmptyErrorMessageSpace(layoutUrl)
                }
                LoginErrorType.VERSION_ERROR -> {
                    showDialogErrorMessage(R.string.welnoren_unsupported_version_error)
                }
                LoginErrorType.WRONG_ACCOUNT_DATA -> {
                    // When host, username and organization still match the extras, only the
                    // password can have changed; otherwise all three credentials are marked. The
                    // password is marked in both cases.
                    if (canOnlyPasswordBeErroneous()) {
                        setSnackbarMessage(getString(R.string.incorrect_password))
                        layoutUsername.isErrorEnabled = false
                        layoutOrganization.isErrorEnabled = false
                    } else {
                        setSnackbarMessage(getString(R.string.incorrect_username_password_organization))
                        layoutUsername.error = " "
                        removeEmptyErrorMessageSpace(layoutUsername)
                        layoutOrganization.error = " "
                        removeEmptyErrorMessageSpace(layoutOrganization)
                    }
                    layoutPassword.error = " "
                    removeEmptyErrorMessageSpace(layoutPassword)
                }
                // A duplicated account is shown only by field marks, with no dialog or snackbar.
                LoginErrorType.DUPLICATED_ACCOUNT -> {
                    layoutUsername.error = " "
                    removeEmptyErrorMessageSpace(layoutUsername)
                    layoutOrganization.error = " "
                    removeEmptyErrorMessageSpace(layoutOrganization)
                    layoutPassword.error = " "
                    removeEmptyErrorMessageSpace(layoutPassword)
                }
                else -> errorMessage?.let { setSnackbarMessage(it) }
            }
        }
    }

    private fun showDialogErrorMessage(messageId: Int) {

        // Show dialog
        AlertDialog.Builder(this, R.style.AlertDialog).apply {
            setTitle(R.string.error)
            setMessage(messageId)
            setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            show()
        }

        // Cancels the request so no further result arrives after the error dialog is shown.
        cancellationToken?.cancel()
    }

    /**
     * Unlike isAccountDataUpdated it tolerates missing extras: with no url extra, host is null,
     * the comparison fails and the result is false.
     */
    private fun canOnlyPasswordBeErroneous(): Boolean {
        val url = this.intent?.getStringExtra("url")
        val host = url?.let { UrlTools.host(it) }

        return (host == editUrl.text.toString()
                && this.intent?.getStringExtra("username") == editUsername.text.toString()
                && this.intent?.getStringExtra("organization") == editOrganization.text.toString())
    }


    override fun onBackPressed() {

        cancellationToken?.cancel()
        // In update mode the back button leaves the result code unset here instead of reporting
        // RESULT_CANCELED.
        if (!this.intent.getBooleanExtra("isUpdateState", false))
            setResult(RESULT_CANCELED)
        super.onBackPressed()
    }


    private fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the focused view's window token, or a newly created View when nothing has focus.
        inputManager.hideSoftInputFromWindow((if (currentFocus == null) View(this) else currentFocus)!!.windowToken, 0)
    }
}
