/*
 * Lets the user choose one basket from a list loaded over HTTP and records that choice. onCreate
 * builds a server base from the shared WelnorenUser and starts a BasketTask. The task reports back
 * through onHttpServiceStarted, which shows a blocking progress dialog, and
 * onHttpServiceCompleted, which fills the list with a BasketListAdapter. Tapping a row copies that
 * row's tag, the basket id, into WelnorenUser and the default preferences, then finishes with the
 * result code action_basket_selected. The isRunning and taskCanceled flags let a back press cancel
 * the request, so the completion callback then just closes the screen.
 */
package com.welnoren.android.paperscan.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.http.Basket;
import com.welnoren.android.paperscan.http.BasketTask;
import com.welnoren.android.paperscan.http.HttpResult;
import com.welnoren.android.paperscan.http.HttpTask;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.WelnorenUser;

import java.util.List;

public class ActivityWelnorenBasket extends Activity implements HttpTask.HttpService,
        AdapterView.OnItemClickListener {

    /**
     * Kept so that onBackPressed can cancel the request and onHttpServiceCompleted can ask whether
     * the task had to log in again.
     */
    private BasketTask basketTask;
    private WelnorenUser welnorenUser;
    private Dialog progressDialog;
    private ListView listView;
    /**
     * True from just before execute until onHttpServiceCompleted runs.
     */
    private boolean isRunning;
    /**
     * Set only by a back press during a running request, and makes completion finish without
     * reading the result.
     */
    private boolean taskCanceled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welnoren_basket);

        listView = (ListView) findViewById(R.id.basket_list);
        listView.setOnItemClickListener(this);

        ActionBar mActionBar = getActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.activity_welnoren_basket_selection);

        welnorenUser = WelnorenUser.getInstance();

        String server;
        if (welnorenUser.isUseSSL()) {
            server = "https://" + welnorenUser.getUrl().substring(0, welnorenUser.getUrl().indexOf("/"));
        } else {
            server = "http://" + welnorenUser.getUrl().substring(0, welnorenUser.getUrl().indexOf("/"));
        }

        // Both flags are reset before execute, so a back press during the request is seen as a
        // cancel.
        isRunning = true;
        taskCanceled =  false;
        basketTask = new BasketTask(this, server, welnorenUser.getOrganizationsLink());
        basketTask.execute();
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
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The tag is the basket id that BasketListAdapter.getView set on this row.
        WelnorenUser.getInstance().setBasketId((String) v.getTag());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("BasketId", WelnorenUser.getInstance().getBasketId());
        editor.commit();
        editor.clear();

        // The result code is a resource id, not RESULT_OK. ActivityWelnorenLogin and
        // ActivityWelnorenUpload compare resultCode against this same id.
        setResult(R.id.action_basket_selected);
        finish();
    }

    @Override
    public void onHttpServiceStarted() {

        progressDialog = new Dialog(this, R.style.FullHeightDialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        TextView message = (TextView) progressDialog.findViewById(R.id.dialogMessage);
        message.setText(R.string.activity_welnoren_basket_in_progress);
        // The dialog is not cancelable. An exception from show is swallowed, and the request then
        // goes on without a dialog.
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

        // Cleared first so that a back press after completion does not try to cancel a finished
        // task.
        isRunning = false;

        if (taskCanceled) {

            finish();

        } else if (result.getStatus() != Constants.RESULT_OK) {

            Toast toast = Toast.makeText(this, result.getError(this), Toast.LENGTH_LONG);
            toast.show();
            finish();

        } else {

            // After a repeated login the session values held in WelnorenUser are written back to
            // preferences under the same keys the login screen uses.
            if (basketTask.isRetryLogin()) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("Cookie", welnorenUser.getCookie());
                editor.putString("OrganizationsLink", welnorenUser.getOrganizationsLink());
                editor.putString("WelnorenVersion", welnorenUser.getWelnorenVersion());
                editor.commit();
                editor.clear();
            }

            // An unchecked cast. The adapter later casts each element to Basket, so the list must
            // hold only Basket objects.
            List<Object> baskets = (List<Object>) result.getParsedObject();

            if (baskets != null) {
                BasketListAdapter adapter = new BasketListAdapter(this, R.layout.list_basket_item, baskets);
                listView.setAdapter(adapter);
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.activity_basket_error), Toast.LENGTH_LONG);
                toast.show();
            }
        }

        // Runs on every path, including after finish, so the dialog never outlives the request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {

        // A cancel is requested only while a request is outstanding. The completion callback then
        // sees taskCanceled and finishes.
        if (isRunning) {
            taskCanceled = true;
            basketTask.cancelRequest();
        }

        super.onBackPressed();
    }

    /**
     * Shows each basket's name, stores its id as the row tag, and marks the basket currently held
     * in WelnorenUser with a check icon.
     */
    private class BasketListAdapter extends ArrayAdapter<Object> {

        private int resource;

        public BasketListAdapter(Context context, int textViewResourceId, List<Object> objects) {
            super(context, textViewResourceId, objects);
            resource = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // A recycled row is reused as is, and only its text, tag and check icon are
            // overwritten below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resource, null);
            }

            Basket basket = (Basket) getItem(position);

            TextView basketName = (TextView) v.findViewById(R.id.basket_name);
            basketName.setText(basket.getBasketName());

            v.setTag(basket.getBasketId());

            ImageView basketCheck = (ImageView) v.findViewById(R.id.basketCheck);

            // With an empty current basket id no row is marked, even if a basket's id is also
            // empty.
            if ((!WelnorenUser.getInstance().getBasketId().isEmpty()) &&
                    (WelnorenUser.getInstance().getBasketId().equals(basket.getBasketId()))) {
                basketCheck.setVisibility(ImageView.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift.
                basketCheck.setVisibility(ImageView.INVISIBLE);
            }

            return v;
        }
    }
}
