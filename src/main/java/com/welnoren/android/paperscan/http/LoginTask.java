package com.welnoren.android.paperscan.http;

import android.util.Log;

import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.PaperScanError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the credentials as a form to server + LOGIN_CALL. On success parsedValue holds the
 * organizations href, and getCookie holds the cookies set by the logon response.
 */
public class LoginTask extends HttpTask {
    protected static final String LOGIN_CALL="/account/logon";
    /**
     * This task build the objects for a successful login
     *@param server including protocol
     * @param username for identification
     * @param password for login
     * @param company for organization
     */
    public LoginTask(HttpService listener,String server,String username,String password,String company){
        //Post server + uri
        //Header Accept: application/json
        //Body: UserName Password Organization LicenseType Mobile

        this.url = server+LoginTask.LOGIN_CALL;
        this.type=HttpType.POST;
        this.listener=listener;
        this.headers= new HashMap<String, String>();
        this.headers.put("Accept","application/json");
        this.params=new HashMap<>();
        this.params.put("UserName",username);
        this.params.put("Password",password);
        this.params.put("Organization",company);
        // LicenseType is always "Mobile".
        this.params.put("LicenseType","Mobile");
    }

    /**
     * {@inheritDoc}
     *  extracts the organizations link from the json response of the post
     *
     */
    @Override
    protected void parseResult(HttpResult result) {
        // A failed call keeps its HTTP or connection error untouched.
        if (result.getStatus()!=Constants.RESULT_OK)
            return;
        try{
            JSONObject resultJsonObject=new JSONObject(result.getData());
            boolean found=false;
            // get the list of link and loop it
            JSONArray jsonArray= resultJsonObject.getJSONArray("Links");
            // loop the array searching
            // { "rel": "organizations", "type": "application/vnd.welnoren.platform.organizations+json" "href": "/DWOnline/RestApi/organizations" }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The match is exact and case-sensitive, and the first organizations link wins.
                if (jsonObject.getString("rel").equals("organizations")) {
                    found = true;
                    Log.d("LoginTask","href "+jsonObject.getString("href"));
                    // Stored as returned, relative to the server.
                    result.setParsedValue(jsonObject.getString("href"));
                    break;
                }
            }
            if (found)
                return;
        }
        catch (Exception exc){
            ErrorLogger.logError(exc);
        }
        // Reached on bad JSON, a missing Links array or no organizations link.
        result.setError(PaperScanError.Domain.PARSING,0,null);
    }

    @Override
    public String description() {
        return "LoginTask";
    }

}
