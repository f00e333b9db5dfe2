/*
 * Uploads the PDF files listed in WelnorenUser with UploadTask and shows a dialog fragment with a
 * progress bar, a file counter and a cancel button. If no username or basket id is set, it first
 * opens the login screen and waits for the action_basket_selected result. The upload then starts
 * in onResume once startUpload is set and no upload is running. The progress callbacks write to
 * views that the dialog fragment stores in this activity's fields. On success it returns
 * action_document_uploaded. On an error or a cancel it just finishes.
 */
package com.welnoren.android.paperscan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.http.HttpResult;
import com.welnoren.android.paperscan.http.HttpTask;
import com.welnoren.android.paperscan.http.UploadTask;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.WelnorenUser;

public class ActivityWelnorenUpload extends Activity implements HttpTask.HttpService,
        DialogInterface.OnClickListener {

    private UploadTask uploadTask;
    private DialogFragment progressDialog;
    /**
     * Set by UploadDialogFragment when it builds its view, and null before that.
     */
    private ProgressBar progressBar;
    private TextView progressFile;
    /**
     * The file counter text, with "%" already replaced by the number of files. Each "?" is filled
     * with the current file index; with a template such as "? of %" and three files, index 2 shows
     * "2 of 3".
     */
    private String message;
    /**
     * Allows onResume to start the upload.
     */
    private boolean startUpload;
    private boolean uploadCanceled;
    /**
     * Prevents a second upload when onResume runs again.
     */
    private boolean uploadRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welnoren_upload);

        startUpload = false;
        uploadRunning = false;
        uploadCanceled = false;

        // Both a username and a basket id are needed; otherwise login and basket selection must
        // come first.
        if ((!WelnorenUser.getInstance().getUsername().isEmpty()) &&
                (!WelnorenUser.getInstance().getBasketId().isEmpty())) {
            startUpload = true;
        } else {
            Intent intent = new Intent(this, ActivityWelnorenLogin.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start the upload once login data and basket are available
        if ((startUpload) && (!uploadRunning)) {
            uploadRunning = true;

            message = getString(R.string.document).replace("%",
                    String.valueOf(WelnorenUser.getInstance().getFilePdfPath().size()));
            uploadTask = new UploadTask(this, WelnorenUser.getInstance().getFilePdfPath());
            uploadTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onHttpServiceStarted() {

        progressDialog = new UploadDialogFragment();
        try {
            // show can throw, for example once the activity state is saved. The upload then
            // continues without a dialog.
            progressDialog.show(getFragmentManager(), "UploadDialog");
        } catch (Exception ignore) {}
    }

    @Override
    public void onHttpServiceUpdate(int progress, int index) {

        // Updates can arrive before the dialog has created its views, so null fields are skipped.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        // Index 1 is already shown when the dialog is built, so only later indexes rewrite the
        // text.
        if ((progressFile != null) && (index > 1)) {
            progressFile.setText(message.replace("?", String.valueOf(index)));
        }
    }

    @Override
    public void onHttpServiceCompleted(HttpResult result) {

        uploadRunning = false;

        if (uploadCanceled) {

            finish();

        } else if (result.getStatus() != Constants.RESULT_OK) {

            Toast toast = Toast.makeText(this, result.getError(this), Toast.LENGTH_LONG);
            toast.show();
            // No setResult here, so the caller gets the default cancelled result.
            finish();

        } else {

            // After a repeated login the new version and cookie from WelnorenUser are saved again.
            if (uploadTask.isRetryLogin()) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("WelnorenVersion", WelnorenUser.getInstance().getWelnorenVersion());
                editor.putString("Cookie", WelnorenUser.getInstance().getCookie());
                editor.commit();
                editor.clear();
            }

            setResult(R.id.action_document_uploaded);
            finish();
        }

        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, including a login left without choosing a basket, ends this screen.
        if (resultCode == R.id.action_basket_selected) {
            startUpload = true;
        } else {
            finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Called by the dialog's neutral button. The running task is cancelled first, and its
        // completion callback then sees uploadCanceled.
        if (uploadRunning) {
            uploadCanceled = true;
            uploadTask.cancelRequest();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    // Static, so the framework can recreate it on restore; it reaches its activity by getActivity()
    public static class UploadDialogFragment extends DialogFragment {

        /**
         * Builds an alert dialog from the upload layout and hands its progress bar and counter
         * views to the host activity's fields, so the host must be an ActivityWelnorenUpload. The
         * bar's maximum is 100, and progress values are passed to it unchanged. The activity
         * itself listens to the cancel button. setCancelable(false) in onCreateView keeps back
         * presses and outside touches from closing it, so only the button or the activity
         * dismisses it.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            ActivityWelnorenUpload activity = (ActivityWelnorenUpload) getActivity();

            // Build the dialog and set up the button click handlers
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_upload, null);

            activity.progressBar = (ProgressBar) dialogView.findViewById(R.id.progressUpload);
            activity.progressBar.setMax(100);
            activity.progressFile = (TextView) dialogView.findViewById(R.id.progressFile);
            // A restored dialog comes before the new activity has set its message in onResume
            if (activity.message != null) {
                activity.progressFile.setText(activity.message.replace("?", "1"));
            }

            builder.setTitle(R.string.activity_welnoren_upload_in_progress);
            builder.setView(dialogView);
            builder.setNeutralButton(R.string.activity_welnoren_upload_cancel, activity);

            return builder.create();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            setCancelable(false);

            View view = super.onCreateView(inflater, container, savedInstanceState);

            return view;
        }
    }
}
