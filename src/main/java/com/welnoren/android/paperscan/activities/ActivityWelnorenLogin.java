/*
 * Collects the server URL, username, password, organisation and an SSL flag, logs in with
 * LoginTask, stores the session, then opens basket selection. The fields start from the values in
 * WelnorenUser or from a default URL. The login button is enabled only while all four text fields
 * are non-empty. If the entries equal what WelnorenUser already holds, no request is sent and
 * basket selection opens directly. A QR scan can fill the URL, username and organisation. When
 * basket selection returns action_basket_selected, this activity passes that result on and
 * finishes.
 */
package com.welnoren.android.paperscan.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.accounts.model.AccountDataEncryptor;
import com.welnoren.android.paperscan.http.HttpResult;
import com.welnoren.android.paperscan.http.HttpTask;
import com.welnoren.android.paperscan.http.LoginTask;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.WelnorenUser;

public class ActivityWelnorenLogin extends Activity implements HttpTask.HttpService,
        TextWatcher {

    /**
     * Host and path without a scheme; the scheme comes from the SSL checkbox.
     * ActivityWelnorenBasket uses the part before the first slash as the host.
     */
    private static final String DEFAULT_URL = "welnoren-online.com/WelnoRen/Platform";

    private EditText editUrl;
    private EditText editUsername;
    private EditText editPassword;
    private EditText editOrganization;
    private CheckBox useSSL;
    private Button buttonLogin;
    private WelnorenUser welnorenUser;
    private LoginTask loginTask;
    private Dialog progressDialog;
    private boolean isRunning;
    private boolean taskCanceled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welnoren_login);

        ActionBar mActionBar = getActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.activity_settings_welnoren_login);

        buttonLogin = (Button) findViewById(R.id.loginButton);
        // Starts disabled; afterTextChanged turns it on once all four fields have text.
        buttonLogin.setEnabled(false);

        editUrl = (EditText) findViewById(R.id.editUrl);
        editUrl.setHintTextColor(Color.rgb(142, 147, 150));
        editUrl.addTextChangedListener(this);

        editUsername = (EditText) findViewById(R.id.editUsername);
        editUsername.setHintTextColor(Color.rgb(142, 147, 150));
        editUsername.addTextChangedListener(this);

        editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setHintTextColor(Color.rgb(142, 147, 150));
        editPassword.addTextChangedListener(this);

        editOrganization = (EditText) findViewById(R.id.editOrganization);
        editOrganization.setHintTextColor(Color.rgb(142, 147, 150));
        editOrganization.addTextChangedListener(this);

        useSSL = (CheckBox) findViewById(R.id.switchSSL);

        editPassword.setTypeface(Typeface.DEFAULT);
        editPassword.setTransformationMethod(new PasswordTransformationMethod());
        // The soft keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        welnorenUser = WelnorenUser.getInstance();

        // Must run after all views and welnorenUser are set. Its setText calls fire
        // afterTextChanged, so a complete saved login enables the button at once.
        loadInput();
    }

    private void loadInput () {

        // A non-empty username is taken as a sign that login data was saved before.
        if (!welnorenUser.getUsername().isEmpty()) {

            editUrl.setText(welnorenUser.getUrl());
            editUsername.setText(welnorenUser.getUsername());
            editPassword.setText(welnorenUser.getPassword());
            editOrganization.setText(welnorenUser.getOrganization());
            useSSL.setChecked(welnorenUser.isUseSSL());
        } else {

            editUrl.setText(DEFAULT_URL);
            // On first use only the default URL is filled, and SSL is checked.
            useSSL.setChecked(true);
        }
    }

    public void onSendClick(View view) {

        // Skipping avoids a new request when nothing changed. The result of basket selection comes
        // back in onActivityResult.
        if (skipLogin()) {

            Intent intent = new Intent(this, ActivityWelnorenBasket.class);
            startActivityForResult(intent, 0);

        } else {

            // Both flags are set before execute so that onBackPressed can cancel this request.
            isRunning = true;
            taskCanceled =  false;
            loginTask = new LoginTask(this, editUrl.getText().toString(),
                    editUsername.getText().toString(),
                    editPassword.getText().toString(),
                    editOrganization.getText().toString(),
                    useSSL.isChecked());

            loginTask.execute();
        }
    }

    private boolean skipLogin() {

        // True only if every field is non-empty and equal to the stored value and the SSL flag
        // matches. For example, an empty password gives false even if the stored password is also
        // empty.
        return (!editUrl.getText().toString().isEmpty()) &&
                (editUrl.getText().toString().equals(welnorenUser.getUrl())) &&
                (!editOrganization.getText().toString().isEmpty()) &&
                (editOrganization.getText().toString().equals(welnorenUser.getOrganization())) &&
                (!editUsername.getText().toString().isEmpty()) &&
                (editUsername.getText().toString().equals(welnorenUser.getUsername())) &&
                (!editPassword.getText().toString().isEmpty()) &&
                (editPassword.getText().toString().equals(welnorenUser.getPassword())) &&
                (useSSL.isChecked() == welnorenUser.isUseSSL());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_welnoren_login, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                return true;

            // The scanner returns with the result code action_qrcode_login_scanned, which
            // onActivityResult handles.
            case R.id.action_qr_code:
                // Respond to the action qr_code of login data

                Intent intent = new Intent(this, ActivityQRCodeScan.class);
                startActivityForResult(intent, 0);

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHttpServiceStarted() {

        progressDialog = new Dialog(this, R.style.FullHeightDialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        TextView message = (TextView) progressDialog.findViewById(R.id.dialogMessage);
        message.setText(R.string.activity_settings_welnoren_login_in_progress);
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Exception ignore) {}
    }

    @Override
    public void onHttpServiceUpdate(int progress, int index) {

        // nothing to do
    }

    @Override
    public void onHttpServiceCompleted(HttpResult result) {

        isRunning = false;

        if (taskCanceled) {

            finish();

        } else if (result.getStatus() != Constants.RESULT_OK) {

            Toast toast = Toast.makeText(this, result.getError(this), Toast.LENGTH_LONG);
            toast.show();

        } else {

            // WelnorenUser is updated only after a successful login, from the current field
            // values. The organisations link from the response is what ActivityWelnorenBasket
            // later passes to BasketTask.
            welnorenUser.setUrl(editUrl.getText().toString());
            welnorenUser.setUsername(editUsername.getText().toString());
            welnorenUser.setPassword(editPassword.getText().toString());
            welnorenUser.setOrganization(editOrganization.getText().toString());
            welnorenUser.setUseSSL(useSSL.isChecked());
            welnorenUser.setOrganizationsLink(result.getParsedValue());
            welnorenUser.setCookie(result.getCookie());
            welnorenUser.setWelnorenVersion(result.getWelnorenVersion());

            // The same keys are rewritten by the basket and upload screens after a repeated login.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("Url", welnorenUser.getUrl());
            editor.putString("Cookie", welnorenUser.getCookie());
            editor.putString("UserName", welnorenUser.getUsername());
            // Stored encrypted, as the accounts store it (AccountDataEncryptor)
            editor.putString("Password", AccountDataEncryptor.INSTANCE.encrypt(welnorenUser.getPassword()));
            editor.putString("Organization", welnorenUser.getOrganization());
            editor.putString("OrganizationsLink", welnorenUser.getOrganizationsLink());
            editor.putBoolean("UseSSL", welnorenUser.isUseSSL());
            editor.putString("WelnorenVersion", welnorenUser.getWelnorenVersion());
            editor.commit();
            editor.clear();

            // Request code 0. The result is checked only by its result code in onActivityResult.
            Intent intent = new Intent(this, ActivityWelnorenBasket.class);
            startActivityForResult(intent, 0);

        }

        // Dismissed on every path, including after a cancel has already called finish.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Passes the basket choice on to this activity's own caller, such as
        // ActivityWelnorenUpload, which then starts its upload.
        if (resultCode == R.id.action_basket_selected) {

            setResult(R.id.action_basket_selected);
            finish();
        }

        if (resultCode == R.id.action_qrcode_login_scanned) {
            // All three extras must be present, because length is called on each. An empty URL,
            // username or organisation leads to an error toast instead.
            if ((data.getStringExtra("url").length() > 0) && (data.getStringExtra("username").length() > 0) &&
            (data.getStringExtra("organization").length() > 0)) {
                String url = data.getStringExtra("url");
                // Check if it's a https url and set the Checkbox
                if (url.startsWith("https")) {
                    useSSL.setChecked(true);
                } else {
                    useSSL.setChecked(false);
                }
                // Replace 'http(s)://' from url (handled with useSSL checkbox)
                editUrl.setText(url
                        .replace("http://", "")
                        .replace("https://", ""));
                editUsername.setText(data.getStringExtra("username"));
                editOrganization.setText(data.getStringExtra("organization"));
                // The password is not taken from the QR code and must be entered
                editPassword.setText("");
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.qr_code_error, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // A cancel is requested only while a login request is outstanding. The completion callback
        // then finishes because taskCanceled is set.
        if (isRunning) {
            taskCanceled = true;
            loginTask.cancelRequest();
        }

        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // nothing to do
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Runs after a change to any of the four fields and checks all of them. The SSL checkbox
        // plays no part.
        if ((editUrl.getText().length() > 0) && (editUsername.getText().length() > 0) &&
                (editPassword.getText().length() > 0) && (editOrganization.getText().length() > 0)) {
            buttonLogin.setEnabled(true);
        } else {
            buttonLogin.setEnabled(false);
        }
    }
}
